/*
 * Reads the bundle once in onCreate. Each tap on send posts a copy with the edited text, so the
 * original remains for another try.
 */
package com.brimelia.sociallib.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.brimelia.sociallib.R;
import com.brimelia.sociallib.SocialUtils;

/**
 * Posts the shared content (the Bundle under "description") to the signed-in user's wall. The
 * message starts as the content's description and can be edited; the link, its name and the
 * picture go with it. The screen closes once the post is published.
 */
public class FacebookActivity extends Activity {

	private Bundle mContent;
	private EditText mMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.social_post);
		mContent = getIntent().getBundleExtra("description");
		mMessage = (EditText) findViewById(R.id.social_message);
		mMessage.setText(mContent.getString("description"));
		findViewById(R.id.social_send).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Copying leaves mContent's own description untouched between attempts.
				Bundle content = new Bundle(mContent);
				content.putString("description", mMessage.getText().toString());
				SocialUtils.PostOnFacebook(FacebookActivity.this, content, new SocialUtils.PostListener() {
					public void onPostSuccess() {
						finish();
					}

					// After a failed post the screen stays open with the edited text.
					public void onPostError() {
					}
				});
			}
		});
	}
}
