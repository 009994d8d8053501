package com.galderia.sellbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.galderia.sellbase.data.Item;
import com.galderia.sellbase.shops.ShopAnkaufSoftware;
import com.galderia.sellbase.shops.ShopAnkaufTotal;
import com.galderia.sellbase.shops.ShopGeldGegenWare;
import com.galderia.sellbase.shops.ShopMomox;
import com.galderia.sellbase.shops.ShopRebuy;
import com.galderia.sellbase.shops.ShopRegalfrei;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The library's shop clients, as their callers use them, against the stand-in servers. */
public class ShopsTest extends AppTestBase {

	private static ExternalStorageWatcher storage() {
		ExternalStorageWatcher watcher = new ExternalStorageWatcher();
		watcher.startWatchingExternalStorage(RuntimeEnvironment.getApplication());
		return watcher;
	}

	@Test
	public void momoxReadsPriceNameTypeAndCoverWithItsSessionsFormId() throws Exception {
		ShopMomox shop = new ShopMomox();
		shop.initialize(null);
		Item item = new Item(11L, "0306406152", null);

		assertEquals(3.10f, shop.getOffer(item, storage()), 0.001f);
		assertEquals("Die Vermessung der Welt", item.getName());
		assertEquals(Item.TYPE_BOOK, item.getType());
		assertTrue(item.hasImage());
		assertEquals(1, item.getBestOffer().getShopId());

		Item untyped = new Item(18L, "4260000123451", null);
		assertEquals(0.40f, shop.getOffer(untyped, storage()), 0.001f);
		assertEquals("Kalender 2027", untyped.getName());
		assertFalse(untyped.hasType());
	}

	@Test
	public void coversAreCachedOnceStorageIsMountedWhileTheAppRuns() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ExternalStorageWatcher watcher = storage();
		ShopAnkaufSoftware shop = new ShopAnkaufTotal(false, null);
		shop.initialize(null);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
				Uri.fromFile(Environment.getExternalStorageDirectory())));
		shadowOf(Looper.getMainLooper()).idle();
		Item item = new Item(19L, "0306406152", null);
		shop.getOffer(item, watcher);
		assertTrue(item.hasImage());
	}

	@Test
	public void rebuyReadsItsOfferAndAddsTheItemToItsCart() throws Exception {
		ShopRebuy shop = new ShopRebuy();
		shop.initialize(null);
		Item item = new Item(12L, "4006381333931", null);

		assertEquals(1.10f, shop.getOffer(item, storage()), 0.001f);
		assertEquals("Mensch", item.getName());
		assertEquals(Item.TYPE_CD, item.getType());
		assertTrue(item.hasImage());
		assertEquals("R3", item.getBestOffer().getServerId());

		shop.sellItem(item, item.getBestOffer());
		String session = shop.getSessionCookie().get(0).getValue();
		assertTrue(Files.readAllLines(Path.of("target/standin/cart.log")).contains(session + "\tR3\t110"));
	}

	@Test
	public void regalfreiReadsThePriceFromItsResultTable() throws Exception {
		ShopRegalfrei shop = new ShopRegalfrei();
		shop.initialize(null);
		Item item = new Item(13L, "0045496590420", null);

		assertEquals(12.00f, shop.getOffer(item, storage()), 0.001f);
		assertEquals(Item.TYPE_BOOK, item.getType());
		Item notBought = new Item(14L, "4006381333931", null);
		assertEquals(0f, shop.getOffer(notBought, storage()), 0f);
	}

	@Test
	public void ankaufTotalAndGeldGegenWareSpeakTheProtocolOnTheirOwnHosts() throws Exception {
		ShopAnkaufSoftware total = new ShopAnkaufTotal(false, null);
		total.initialize(null);
		assertEquals("http://www.ankauf-total.de/about.html", total.getAboutUrl());
		assertFalse(total.hasAd());
		assertEquals(2.20f, total.getOffer(new Item(15L, "0306406152", null), storage()), 0.001f);

		ShopAnkaufSoftware ggw = new ShopGeldGegenWare(false, null);
		ggw.initialize(null);
		assertEquals("https://www.geldgegenware.com/banner.png", ggw.getBannerUrl());
		Item item = new Item(16L, "0045496590420", null);
		assertEquals(4.25f, ggw.getOffer(item, storage()), 0.001f);
		assertNull(ggw.getLastError());
		assertEquals("Klaus Teuber", item.getAuthor());
		assertTrue(item.hasImage());

		Item notBought = new Item(17L, "316148410X", null);
		assertEquals(0f, ggw.getOffer(notBought, storage()), 0f);
		assertEquals("Kein Bedarf an diesem Artikel", ggw.getLastError());
		assertFalse(notBought.hasOffers());
	}
}
