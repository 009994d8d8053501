/*
 * Checks how OfferMaster picks one shop per item once shop minimums, free-shipping thresholds and
 * enabled flags are weighed. Each test builds items with one offer per shop through item, runs
 * calculateValue, and reads the overall value, each item's chosen shop and mTotals.
 */
package com.galderia.sellbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.galderia.sellbase.data.Item;
import com.galderia.sellbase.data.Offer;
import com.galderia.sellbase.data.OfferMaster;
import com.galderia.sellbase.shops.ShopBase;
import com.galderia.sellbase.shops.ShopMomox;
import com.galderia.sellbase.shops.ShopRebuy;
import com.galderia.sellbase.shops.ShopRegalfrei;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each item's best offer among Momox (no minimum), Rebuy (free shipping from 20) and Regalfrei (minimum 10). */
@RunWith(RobolectricTestRunner.class)
public class OfferMasterTest {
	private final ShopBase mMomox = new ShopMomox();
	private final ShopBase mRebuy = new ShopRebuy();
	private final ShopBase mRegalfrei = new ShopRegalfrei();
	private final ArrayList<Item> mItems = new ArrayList<Item>();
	private final OfferMaster mMaster = new OfferMaster(new ArrayList<ShopBase>(List.of(mMomox, mRebuy, mRegalfrei)), mItems);

	/**
	 * The new item's id is one past the list's size, and it goes into mItems, the list handed to
	 * the master, so the next calculateValue counts it.
	 */
	private Item item(float momox, float rebuy, float regalfrei) {
		Item item = new Item(mItems.size() + 1, "code" + mItems.size(), mMaster);
		item.addOffer(new Offer(1, momox, "", 0L, true, mMomox));
		item.addOffer(new Offer(2, rebuy, "", 0L, true, mRebuy));
		item.addOffer(new Offer(3, regalfrei, "", 0L, true, mRegalfrei));
		mItems.add(item);
		return item;
	}

	@Test
	public void aShopBelowItsMinimumTotalLosesItsItemsToTheNextBest() {
		// Regalfrei's offers sum to 5 + 4 = 9, under its minimum of 10, so each item takes its
		// best other offer: Momox's 3 beats Rebuy's 2 and Momox's 1 beats Rebuy's 0, giving 4.
		Item first = item(3f, 2f, 5f);
		item(1f, 0f, 4f);
		mMaster.calculateValue();
		assertEquals(4f, mMaster.getTotalValue(), 0.001f);
		assertEquals(1, first.getBestShopId());
		assertArrayEquals(new float[] {4f, 0f, 0f}, mMaster.mTotals, 0.001f);

		// A third item lifts Regalfrei to 5 + 4 + 2 = 11, past its minimum, so it takes all three
		// items and the first moves to shop 3.
		item(0f, 0f, 2f);
		mMaster.calculateValue();
		assertEquals(11f, mMaster.getTotalValue(), 0.001f);
		assertEquals(3, first.getBestShopId());
	}

	@Test
	public void aShopBelowFreeShippingStillBuysAndADisabledShopNever() {
		item(1f, 2f, 0f);
		mMaster.calculateValue();
		assertEquals(2f, mMaster.getTotalValue(), 0.001f);

		// With Rebuy off, its 2 no longer counts and Momox's 1 beats Regalfrei's 0.
		mRebuy.setEnabled(false);
		mMaster.calculateValue();
		assertEquals(1f, mMaster.getTotalValue(), 0.001f);
		assertArrayEquals(new float[] {1f, 0f, 0f}, mMaster.mTotals, 0.001f);
	}

	@Test
	public void aShopBelowFreeShippingWhoseItemsDontCoverThePostageBuysNone() {
		Item cheap = item(0.4f, 0.5f, 0f);
		mMaster.calculateValue();
		// Rebuy's 0.50 for one article doesn't cover its estimated postage of 0.85.
		assertEquals(0.4f, mMaster.getTotalValue(), 0.001f);
		assertEquals(1, cheap.getBestShopId());
	}
}
