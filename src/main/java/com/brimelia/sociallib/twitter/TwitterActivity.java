/*
 * onCreate reads the bundle and prefills the editor. On send, a copy takes the edited text under
 * "comment" and goes to SocialUtils.PostOnTwitter, so mContent keeps its values for another try.
 */
package com.brimelia.sociallib.twitter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.brimelia.sociallib.R;
import com.brimelia.sociallib.SocialUtils;

/**
 * Tweets the shared content (the Bundle under "description"): the text starts as the link's name
 * and the link, can be edited, and is posted under "comment". The screen closes once it is
 * published.
 */
public class TwitterActivity extends Activity {

	private Bundle mContent;
	private EditText mComment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.social_post);
		mContent = getIntent().getBundleExtra("description");
		mComment = (EditText) findViewById(R.id.social_message);
		// For example, link_name "Lamp" and link "u" give "Lamp u".
		mComment.setText(mContent.getString("link_name") + " " + mContent.getString("link"));
		findViewById(R.id.social_send).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle content = new Bundle(mContent);
				content.putString("comment", mComment.getText().toString());
				SocialUtils.PostOnTwitter(TwitterActivity.this, content, new SocialUtils.PostListener() {
					public void onPostSuccess() {
						finish();
					}

					// After a failed post the screen stays open with the text as edited.
					public void onPostError() {
					}
				});
			}
		});
	}
}
