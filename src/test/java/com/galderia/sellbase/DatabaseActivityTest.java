/*
 * Drives DatabaseActivity under Robolectric against the test shop server, typing codes into the
 * add dialog and checking the list total, rows, dialogs, toasts, started intents and the item
 * database. ShopMaster runs the shop's settings request and each offer check in order on one
 * background thread and only posts the results to the main looper, so these tests use waitFor to
 * idle that looper until a result shows. restart clears the application's in-memory items and
 * masters, so a second launch must rebuild its list from the database.
 */
package com.galderia.sellbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galderia.sellbase.data.Item;
import com.galderia.sellbase.data.ItemOpenHelper;
import com.galderia.sellbase.shops.ShopAnkaufSoftware;
import com.galderia.sellbase.views.ItemHeader;
import com.galderia.sellbase.views.ItemRow;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DatabaseActivityTest extends AppTestBase {

	private static SellApplication app(DatabaseActivity activity) {
		return (SellApplication) activity.getApplication();
	}

	/**
	 * Index 0 is also the shop that ShopMaster.sellSA casts to ShopAnkaufSoftware.
	 */
	private static ShopAnkaufSoftware shop(DatabaseActivity activity) {
		return (ShopAnkaufSoftware) app(activity).getShops().get(0);
	}

	@Test
	public void startShowsTheHintThenStoredItemsComeBackAfterARestart() {
		DatabaseActivity activity = launch();
		SellApplication app = app(activity);
		TextView hint = (TextView) activity.findViewById(android.R.id.empty);
		assertEquals(View.VISIBLE, hint.getVisibility());
		Spanned text = (Spanned) hint.getText();
		assertEquals(1, text.getSpans(0, text.length(), ImageSpan.class).length);
		assertEquals("0.00€", total(activity));
		// getAboutUrl turns non-null only after ShopMaster's background initialize has read the
		// settings reply, and offers queue behind that request.
		waitFor("the shop's settings", () -> shop(activity).getAboutUrl() != null);

		add(activity, "0306406152", "2.50€");
		restart(app);
		// This launch has no items in memory, so the name and best value asserted below can only
		// come from what checkItems stored through updateDb.
		DatabaseActivity restarted = launch();

		Item item = app.getItemStore().get(0);
		assertEquals("0306406152", item.getEan());
		assertEquals("Die Vermessung der Welt", item.getName());
		assertEquals(2.5f, item.getBestValue(), 0f);
		assertEquals("2.50€", total(restarted));
	}

	@Test
	public void aTypedEanBecomesItsIsbnAndShowsTheShopsOffer() {
		DatabaseActivity activity = launch();
		// The test expects the 13-digit code to be kept as its 10-digit form with a recomputed
		// check digit: 030640615 weighted 10 down to 2 sums to 130, 130 mod 11 is 9, and 11 minus
		// 9 gives the final 2.
		type(activity, "9780306406157");
		Item item = app(activity).getItemStore().get(0);
		assertEquals("0306406152", item.getEan());

		// type returns before the offer arrives; the total only changes once the posted
		// refreshList has run.
		waitFor("the offer", () -> "2.50€".equals(total(activity)));
		ItemRow row = row(activity, 0);
		assertEquals("Die Vermessung der Welt", ((TextView) row.findViewById(R.id.ItemName)).getText().toString());
		assertEquals("2.50€", ((TextView) row.findViewById(R.id.ItemValue)).getText().toString());
		assertTrue(((ImageView) row.findViewById(R.id.ItemImage)).getDrawable() instanceof BitmapDrawable);
		assertTrue(sellShown(activity));
	}

	@Test
	public void anIsbnCheckDigitOfTenIsXAndACodeAlreadyThereIsNotAddedAgain() {
		DatabaseActivity activity = launch();
		// Here the check digit works out to ten: 316148410 weighted sums to 177, 177 mod 11 is 1,
		// 11 minus 1 is 10, written as X.
		add(activity, "9783161484100", "1.75€");
		assertEquals("316148410X", app(activity).getItemStore().get(0).getEan());

		// The X form equals the stored code, so the store keeps one item and the toast is the only
		// effect.
		type(activity, "316148410X");
		assertEquals(1, app(activity).getItemStore().size());
		assertEquals(activity.getString(R.string.already_there), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aCodeTheShopWontBuyBringsItsReasonEachTime() {
		DatabaseActivity activity = launch();
		type(activity, "4010232034567");
		// checkItems posts showNoOffer with the reason from the shop's reply, since the item got
		// no offer.
		waitFor("the can't-buy dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The shop can't buy this product: Kein Bedarf an diesem Artikel",
				shadowOf(dialog).getMessage().toString());
		assertEquals("0.00€", total(activity));
		assertFalse(sellShown(activity));

		type(activity, "1111111111");
		// The latest alert dialog stays the first one until a new one is shown, so a null check
		// would pass at once; identity tells them apart.
		waitFor("the second can't-buy dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		assertEquals("The shop can't buy this product: Artikel unbekannt",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** Ticks the rows, then Trash, confirmed; returns the confirmation's question. */
	private static String delete(DatabaseActivity activity, int... positions) {
		// With no positions given, only rows already ticked are deleted.
		for (int position : positions) {
			row(activity, position).setChecked(true);
		}
		activity.trashClicked(null);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(confirm).getMessage().toString();
	}

	@Test
	public void tickedRowsAreDeletedWithTheirRowsAndCovers() {
		ActivityController<DatabaseActivity> controller = Robolectric.buildActivity(DatabaseActivity.class).setup();
		DatabaseActivity activity = controller.get();
		add(activity, "0306406152", "2.50€");
		add(activity, "4006381333931", "3.70€");
		add(activity, "0045496590420", "7.70€");
		File cover = app(activity).getItemStore().get(0).getImage();
		assertTrue(cover.exists());

		row(activity, 0).setChecked(true);
		// The tick has to survive a full stop and restart of the activity for the selection bar to
		// still count it.
		controller.pause().stop().restart().start().resume();
		assertEquals("1 selected", ((TextView) activity.findViewById(R.id.text_selection)).getText().toString());
		assertEquals("Delete the 1 selected items?", delete(activity));
		assertEquals(2, app(activity).getItemStore().size());
		assertEquals("4006381333931", app(activity).getItemStore().get(0).getEan());
		// Deleting removes the cover file and the database row as well as the list entry.
		assertFalse(cover.exists());
		// The three totals were 2.50, 3.70 and 7.70, so the other two items are worth 1.20 and
		// 4.00, leaving 5.20 once the first is gone.
		assertEquals("5.20€", total(activity));
		SQLiteDatabase db = new ItemOpenHelper(activity).getReadableDatabase();
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "items", "ean=?", new String[] {"0306406152"}));

		assertEquals("Delete the 2 selected items?", delete(activity, 0, 1));
		assertTrue(app(activity).getItemStore().isEmpty());
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "items"));
		assertEquals("0.00€", total(activity));
	}

	@Test
	public void tappingARowShowsItsDetailsAndTheTypeSurvivesARestart() {
		DatabaseActivity activity = launch();
		add(activity, "0306406152", "2.50€");
		restart(app(activity));
		DatabaseActivity restarted = launch();

		// A row tap starts DetailActivity; that intent is captured and used to build the detail
		// screen.
		row(restarted, 0).performClick();
		Intent details = shadowOf(restarted).getNextStartedActivity();
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, details).setup().get();
		assertEquals("Product code: 0306406152", ((TextView) detail.findViewById(R.id.detail_code)).getText().toString());
		assertEquals("Die Vermessung der Welt", ((TextView) detail.findViewById(R.id.detail_title)).getText().toString());
		assertEquals("Book by Daniel Kehlmann", ((TextView) detail.findViewById(R.id.detail_detail)).getText().toString());
		assertEquals("Will sell for 2.50 €", ((TextView) detail.findViewById(R.id.detail_price)).getText().toString());
		assertTrue(((ImageView) detail.findViewById(R.id.detail_cover)).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void aboutLoadsTheShopsAboutPage() {
		DatabaseActivity activity = launch();
		waitFor("the shop's settings", () -> shop(activity).getAboutUrl() != null);
		shadowOf(activity).clickMenuItem(R.id.menu_about);

		Intent about = shadowOf(activity).getNextStartedActivity();
		AboutActivity page = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		WebView web = (WebView) page.findViewById(R.id.about_webview);
		assertEquals("http://www.salesalon24.de/about.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void theShopsBannerShowsAndOpensItsLink() {
		ActivityController<DatabaseActivity> controller = Robolectric.buildActivity(DatabaseActivity.class).setup();
		// hasAd is true once initialize has read a banner URL; the activity is then recreated so
		// it starts with the banner known.
		waitFor("the shop's settings", () -> shop(controller.get()).hasAd());
		controller.recreate();

		LinearLayout main = (LinearLayout) controller.get().findViewById(R.id.MainLL);
		// The banner joins MainLL as a third child only after its image has been loaded.
		waitFor("the banner", () -> main.getChildCount() == 3);
		ImageView banner = (ImageView) main.getChildAt(2);
		assertTrue(banner.getDrawable() instanceof BitmapDrawable);

		banner.performClick();
		Intent link = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://www.salesalon24.de/aktion.html", link.getDataString());
	}

	@Test
	public void eachRequestOfTheShopReachesTheCollector() throws Exception {
		DatabaseActivity activity = launch();
		// Each typed code sends its own offer request, and each request is logged in the
		// collector's file.
		type(activity, "9999999999");
		type(activity, "8888888888");
		Path collected = Path.of("target/standin/collected.log");
		// The settings and two offers: more entries than the client keeps connections for.
		waitFor("the logged offers", () -> {
			try {
				String log = Files.readString(collected);
				return log.contains("ean=9999999999\tresponse=") && log.contains("ean=8888888888\tresponse=");
			} catch (java.io.IOException e) {
				throw new AssertionError(e);
			}
		});
		// Fields come tab-separated in the order of Logging.log's arguments: app id, version name,
		// SDK level, request URL, reply. The URL shows apiUrl's app and version parameters,
		// followed by the ean that getOffer appends.
		String entry = Files.readAllLines(collected).stream().filter(line -> line.contains("ean=9999999999")).findFirst().get();
		assertEquals("appid=1\tappVersion=1.0\tos=35\t"
				+ "url=http://www.salesalon24.de/api/offer?app=com.zenverex.ss24&version=1.0&ean=9999999999\t"
				+ "response={\"willBuy\":false,\"reason\":\"Artikel unbekannt\"} ", entry);
	}

	@Test
	public void aShopHeaderTapTurnsTheShopOffAndOnAndALongPressOpensItsSite() {
		DatabaseActivity activity = launch();
		add(activity, "0306406152", "2.50€");
		ShopAnkaufSoftware shop = shop(activity);
		// The header is built directly and given the shop's icon, home URL and id, so its clicks
		// act on that shop.
		ItemHeader header = new ItemHeader(activity, activity, null, null, null);
		header.setInfoForIcon(R.id.HeaderFav, shop.getIconRessource(), shop.getHomeUrl(), shop.getShopId());
		ImageView icon = (ImageView) header.findViewById(R.id.HeaderFav);

		// A disabled shop's offer drops out of the total, and enabling it again brings the stored
		// 2.50 back without a new request.
		icon.performClick();
		assertFalse(shop.isEnabled());
		assertEquals("0.00€", total(activity));
		icon.performClick();
		assertTrue(shop.isEnabled());
		assertEquals("2.50€", total(activity));

		icon.performLongClick();
		Intent site = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://www.salesalon24.de/", site.getDataString());
	}
}
