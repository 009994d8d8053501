/*
 * Sells items end to end against the test shop server: codes are typed into the list, the checkout
 * is opened from menu Sell, and the server's sales and cart logs show what arrived. The checkout
 * tests cover selling all items, selling only a ticked one, a missing cover folder and a refused
 * sale kept across rotation. The last test uses an app whose only shop is ShopRebuy and follows a
 * web sale from the filled cart to the shop's page.
 */
package com.galderia.sellbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galderia.sellbase.data.Item;
import com.galderia.sellbase.data.ItemOpenHelper;
import com.galderia.sellbase.shops.ShopRebuy;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

public class SellTest extends AppTestBase {

	/** A caller of the library whose one shop is ShopRebuy. */
	public static class RebuyApp extends SellApplication {
		/**
		 * The config is set in the constructor, so it exists before the application's onCreate
		 * runs.
		 */
		public RebuyApp() {
			SellConfig config = new SellConfig();
			config.addShop(new ShopRebuy());
			config.setPackageName("com.zenverex.ss24");
			setConfig(config);
		}
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Two items in the list, the first ticked if asked, and the checkout opened from menu Sell. */
	private static ActivityController<SellASActivity> checkout(DatabaseActivity activity, boolean tickFirst) {
		// Each add waits for the running total, so an item's offer is in before the next step; the
		// totals show the second item adds 1.20 to the first's 2.50.
		add(activity, "0306406152", "2.50€");
		add(activity, "4006381333931", "3.70€");
		if (tickFirst) {
			// A fresh row from the adapter is ticked; the ticked-item test shows this marks the
			// first item as selected.
			row(activity, 0).setChecked(true);
		}
		shadowOf(activity).clickMenuItem(R.id.menu_sell);
		// The checkout is built from the very intent that menu Sell started.
		return Robolectric.buildActivity(SellASActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
	}

	private static List<String> sales(String email) throws Exception {
		// Fields are tab-separated; matching the e-mail with a tab on each side keeps an address
		// from matching lines of a longer one that contains it.
		return Files.readAllLines(Path.of("target/standin/sales.log")).stream()
				.filter(line -> line.contains("\t" + email + "\t")).collect(Collectors.toList());
	}

	@Test
	public void sellingSendsAllItemsAndTheEmailAsOneSale() throws Exception {
		// The device account's name is what the checkout must prefill as the e-mail.
		shadowOf(AccountManager.get(org.robolectric.RuntimeEnvironment.getApplication()))
				.addAccount(new Account("alle@example.de", "com.google"));
		DatabaseActivity activity = launch();
		SellASActivity sell = checkout(activity, false).get();
		// The cover path is read before selling, since the item is gone from the list afterwards.
		File cover = ((SellApplication) activity.getApplication()).getItemStore().get(0).getImage();
		assertEquals("Selling 2 items for 3.70 €", text(sell, R.id.text_sell));
		assertEquals("alle@example.de", text(sell, R.id.edit_email));

		sell.findViewById(R.id.button_sell).performClick();
		waitFor("the thank-you", () -> sell.findViewById(R.id.text_thank_you).getVisibility() == View.VISIBLE);

		List<String> sales = sales("alle@example.de");
		assertEquals(1, sales.size());
		// Field 0 names the shop's host, field 2 holds the sale's offer ids separated by commas,
		// and field 3 the total; two ids mean both items went in one sale, as none was ticked.
		String[] sale = sales.get(0).split("\t");
		assertEquals("www.salesalon24.de", sale[0]);
		assertEquals(2, sale[2].split(",").length);
		assertEquals("3.70", sale[3]);
		assertTrue(((SellApplication) activity.getApplication()).getItemStore().isEmpty());
		assertEquals(0, DatabaseUtils.queryNumEntries(new ItemOpenHelper(sell).getReadableDatabase(), "items"));
		// Selling all clears the list in memory, the items table and the item's cover file.
		assertFalse(cover.exists());
	}

	@Test
	public void sellingAllStillEmptiesTheListWhenTheCoverFolderIsGone() throws Exception {
		DatabaseActivity activity = launch();
		SellASActivity sell = checkout(activity, false).get();
		Path covers = ((SellApplication) activity.getApplication()).getItemStore().get(0).getImage().getParentFile().toPath();
		// Walking in reverse order deletes each file before the folder that holds it, so the
		// folder itself can be deleted too.
		try (Stream<Path> files = Files.walk(covers)) {
			files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}

		((TextView) sell.findViewById(R.id.edit_email)).setText("leer@example.de");
		sell.findViewById(R.id.button_sell).performClick();
		waitFor("the thank-you", () -> sell.findViewById(R.id.text_thank_you).getVisibility() == View.VISIBLE);
		assertTrue(((SellApplication) activity.getApplication()).getItemStore().isEmpty());
		assertEquals(0, DatabaseUtils.queryNumEntries(new ItemOpenHelper(sell).getReadableDatabase(), "items"));
	}

	@Test
	public void onlyTheTickedItemIsSoldAndLeavesTheList() throws Exception {
		ActivityController<DatabaseActivity> list = Robolectric.buildActivity(DatabaseActivity.class).setup();
		DatabaseActivity activity = list.get();
		SellASActivity sell = checkout(activity, true).get();
		// The list is paused and stopped while the checkout sells, so the sale must finish without
		// the list in front.
		list.pause().stop();
		assertEquals("Selling 1 items for 2.50 €", text(sell, R.id.text_sell));

		((TextView) sell.findViewById(R.id.edit_email)).setText("eins@example.de");
		sell.findViewById(R.id.button_sell).performClick();
		waitFor("the thank-you", () -> sell.findViewById(R.id.text_thank_you).getVisibility() == View.VISIBLE);

		// Only the ticked item's 2.50 is sold; the other item and its database row stay.
		assertEquals("2.50", sales("eins@example.de").get(0).split("\t")[3]);
		List<Item> left = ((SellApplication) activity.getApplication()).getItemStore();
		assertEquals(1, left.size());
		assertEquals("4006381333931", left.get(0).getEan());
		assertEquals(1, DatabaseUtils.queryNumEntries(new ItemOpenHelper(sell).getReadableDatabase(), "items"));

		sell.findViewById(R.id.button_ok).performClick();
		list.restart().resume();
		ListView shown = (ListView) activity.findViewById(android.R.id.list);
		// Idling lets the work posted on resume run before the shown rows are counted and read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shown.getChildCount());
		assertEquals("Mensch", ((TextView) shown.getChildAt(0).findViewById(R.id.ItemName)).getText().toString());
	}

	@Test
	public void aSaleTheShopRefusesShowsItsErrorAndTryAgain() throws Exception {
		DatabaseActivity activity = launch();
		ActivityController<SellASActivity> checkout = checkout(activity, false);
		SellASActivity sell = checkout.get();
		((TextView) sell.findViewById(R.id.edit_email)).setText("niemand");
		sell.findViewById(R.id.button_sell).performClick();
		// A refused address shows the error view instead of the thank-you.
		waitFor("the error", () -> sell.findViewById(R.id.text_error).getVisibility() == View.VISIBLE);
		Configuration turned = new Configuration(sell.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The checks that follow the rotation prove that the sale text, the typed e-mail, the
		// error and the Try again button all survive it.
		checkout.configurationChange(turned);

		assertEquals("Selling 2 items for 3.70 €", text(sell, R.id.text_sell));
		assertEquals("niemand", text(sell, R.id.edit_email));

		assertEquals("Bitte geben Sie eine gültige E-Mail-Adresse an.", text(sell, R.id.text_error));
		assertEquals("Try again", text(sell, R.id.button_sell));
		assertTrue(sell.findViewById(R.id.button_sell).isEnabled());
		assertEquals(View.GONE, sell.findViewById(R.id.text_thank_you).getVisibility());
		assertEquals(2, ((SellApplication) activity.getApplication()).getItemStore().size());
		// Nothing was logged for the refused address, and both items stay in the list.
		assertTrue(sales("niemand").isEmpty());
	}

	@Test
	@Config(application = RebuyApp.class)
	public void aWebSaleFillsTheShopsCartAndOpensItsPageWithTheSession() throws Exception {
		DatabaseActivity activity = launch();
		// With Rebuy as the only shop, its prices alone make the totals: 2.75 for the first item,
		// 3.85 for both.
		add(activity, "0306406152", "2.75€");
		add(activity, "4006381333931", "3.85€");

		SellActivity sale = Robolectric.buildActivity(SellActivity.class).setup().get();
		WebView web = (WebView) sale.findViewById(R.id.SaleWeb);
		// The sale runs in the background, so the test waits until the web view has loaded a page.
		waitFor("the shop's page", () -> shadowOf(web).getLastLoadedUrl() != null);

		assertEquals("https://www.rebuy.de/", shadowOf(web).getLastLoadedUrl());
		assertEquals("Selling Rebuy.de", text(sale, R.id.SaleDescription));
		// Progress after item i is 100 * (i + 1) / size, so the second of two items gives 100 * 2
		// / 2 = 100.
		assertEquals(100, ((ProgressBar) sale.findViewById(R.id.SaleProgress)).getProgress());
		String cookie = CookieManager.getInstance().getCookie("https://www.rebuy.de/");
		// The value starts 14 characters after the match, the length of "rebuy_session=", and ends
		// at the next semicolon.
		String session = cookie.substring(cookie.indexOf("rebuy_session=") + 14).split(";")[0];
		List<String> cart = Files.readAllLines(Path.of("target/standin/cart.log")).stream()
				.filter(line -> line.startsWith(session + "\t")).collect(Collectors.toList());
		// Both cart lines carry the session that the web view's cookie holds, so the page opens in
		// the same session that filled the cart.
		assertEquals(List.of(session + "\tR1\t275", session + "\tR3\t385"), cart);
	}
}
