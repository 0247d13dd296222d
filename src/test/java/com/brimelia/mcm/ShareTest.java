/*
 * Opens the first home-grid product and shares it by e-mail through the SocialLib dialog, then
 * checks the network list order and the mail's subject and text.
 */
package com.brimelia.mcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.brimelia.sociallib.Social;
import com.brimelia.sociallib.SocialLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	@Test
	public void productShareButtonOpensTheShareDialogOnTheProduct() {
		MCM mcm = App.start();
		GridView grid = (GridView) mcm.findViewById(R.id.view_home);
		// The product is read from the grid before the tap so that its name can be sought in the
		// mail text later.
		ProductItem product = (ProductItem) grid.getAdapter().getItem(0);
		grid.performItemClick(null, 0, 0);
		final ProductsActivity page = (ProductsActivity) App.follow(mcm);
		assertTrue(App.waitFor(() -> page.items != null && !page.items.isEmpty(), 10000));

		page.findViewById(R.id.button_share).performClick();
		SocialLib dialog = (SocialLib) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The dialog's content view holds the network list as its first child, with Facebook at
		// row 0 and E-mail at row 3.
		ListView list = (ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Facebook", ((Social) list.getItemAtPosition(0)).getSocialName());
		assertEquals("E-mail", ((Social) list.getItemAtPosition(3)).getSocialName());

		list.performItemClick(null, 3, 3);
		// The started activity carries the mail intent in EXTRA_INTENT, the way a chooser does, so
		// the subject and text are read from that inner intent.
		Intent mail = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("MCM", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		assertTrue(text, text.contains(product.getName()));
		assertTrue(text, text.endsWith("Source : MCM"));
	}
}
