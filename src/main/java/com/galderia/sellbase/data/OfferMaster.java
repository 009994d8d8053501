package com.galderia.sellbase.data;

import android.util.Log;

import com.galderia.sellbase.shops.ShopBase;

import java.util.ArrayList;

/**
 * Picks each item's highest offer among enabled shops whose requirements count as met, sums it
 * into mTotalValue and into that shop's slot in mTotals.
 */
public class OfferMaster {
	/** Tag */
	private static final String TAG = "OfferMaster";

	/** Reference to items list */
	private ArrayList<Item> mItemStore;

	/** Array of totals, one element per shop */
	public float[] mTotals;

	/** References to list of shops */
	private ArrayList<ShopBase> mShops;

	/** Reference to total value of possible sell offers.
	 * 
	 * Only valid until the next calculateValue(). */
	private float mTotalValue;

	/**
	 * Constructor
	 */
	public OfferMaster(ArrayList<ShopBase> shops, ArrayList<Item> itemstore) {
		mItemStore = itemstore;
		mShops = shops;
		// mTotals is indexed in the same order as mShops; calculateValue and checkShopRequirements
		// both rely on index shopNum meaning the same shop.
		mTotals = new float[shops.size()];
		
		for (ShopBase shop : shops) {
			// A minimum of zero or below counts as already met.
			if (shop.getMinTotal() > 0) {
				Log.d(TAG, "Shop " + shop.getName() + " has minTotal of " + shop.getMinTotal());
				shop.setLimitReached(false);
			} else {
				/* Shop has no requirement, everything will be fulfilled */
				shop.setLimitReached(true);
			}

			if (shop.getMinTotalFreeShipping() > 0) {
				shop.setFreeShippingReached(false);
				shop.setHasBrokenEven(false);
			} else {
				/* Shop has no requirement for free shipping */
				shop.setFreeShippingReached(true);
				shop.setHasBrokenEven(true);
			}
		}
	}

	/**
	 * Calculates current total value of this offer
	 */
	public void calculateValue() {
		/* Reset shops */
		for (ShopBase shop : mShops) {
			// Every shop starts eligible, so the first pass sees all offers; checkShopRequirements
			// then clears the flags of shops whose totals fall short.
			shop.setFreeShippingReached(true);
			shop.setLimitReached(true);
			shop.setHasBrokenEven(true);
		}

		/* There are situations where the shops have to be checked twice (if
		 * shops were unset in first pass, they also count in the item offer
		 * selection in the second pass). */
		int recheck = 0;

		// Repeats while checkShopRequirements reports a change, capped at 11 passes; the check
		// runs before the counter, so flags are updated even after the last pass.
		do {
			mTotalValue = 0.0f;

			/* Reset state of requirements, set each item's best offer */
			for (int i = 0; i < mTotals.length; ++i) mTotals[i] = 0.0f;
			for (Item item : mItemStore) {
				ArrayList<Offer> offers = item.getOffers();
				// With no eligible offer the item adds 0 and bestOfferShopId stays -1.
				float bestOfferValue = 0.0f;
				int bestOfferShopId = -1;

				for (Offer offer : offers) {
					ShopBase shop = offer.getShop();

					// Disabled shops and shops below their minimum never supply a best offer.
					if (!shop.hasReachedLimit() || !shop.isEnabled()) continue;
					// A shop below its free-shipping sum still counts if it has broken even.
					if (!shop.hasReachedFreeShipping() && !shop.hasBrokenEven()) continue;

					// Strict comparison: on equal values the first offer in list order wins, and
					// offers of 0 or less never win.
					if (bestOfferValue < offer.getValue()) {
						bestOfferValue = offer.getValue();
						bestOfferShopId = offer.getShopId();
						item.setBestOffer(offer, bestOfferShopId);
					}
				}
				// An item without an eligible offer keeps no best offer from an earlier pass.
				if (bestOfferShopId == -1) {
					item.setBestOffer(null, bestOfferShopId);
				}

				mTotalValue += bestOfferValue;

				/* Update this for each shop */
				int shopNum = 0;
				// Maps the winning shop id to its index in mShops; the first match wins.
				for (ShopBase shop : mShops) {
					if (shop.getShopId() == bestOfferShopId) {
						mTotals[shopNum] += bestOfferValue;
						break;
					}
					shopNum++;
				}
			}
		} while (checkShopRequirements() && recheck++ < 10);
	}


	/**
	 * Check which shops have reached requirements
	 * @return true if there was a state change (i.e. a second run should be done)
	 */
	protected boolean checkShopRequirements() {

		boolean changed = false;
		for (int shopNum = 0; shopNum < mShops.size(); shopNum++) {
			ShopBase shop = mShops.get(shopNum);
			if (!shop.isEnabled())
				continue;
			float minTotal = shop.getMinTotal();
			float minTotalFreeShipping = shop.getMinTotalFreeShipping();

			// Shops without thresholds keep the true flags set at the start of calculateValue.
			if (minTotal <= 0 && minTotalFreeShipping <= 0) continue;

			// Strict comparison: a total equal to the minimum does not count, e.g. minimum 10 and
			// total 10.0 gives false.
			boolean reachedLimit = (minTotal < mTotals[shopNum]);
			if (shop.hasReachedLimit() != reachedLimit) {
				Log.d(TAG, "Shop " + shop.getName() + "  " + mTotals[shopNum] + " hasn't reached limit of "
						+ shop.getMinTotal() + ": " + reachedLimit);
				changed = true;
			}
			shop.setLimitReached(reachedLimit);

			boolean reachedFreeShipping = (minTotalFreeShipping < mTotals[shopNum]);
			if (shop.hasReachedFreeShipping() != reachedFreeShipping) {
				Log.d(TAG, "Shop " + shop.getName() + " " + mTotals[shopNum] + " hasn't reached fs limit of "
						+ shop.getMinTotalFreeShipping() + ": " + minTotalFreeShipping);
				changed = true;
			}
			shop.setFreeShippingReached(reachedFreeShipping);

			/* no free shipping reached ? */
			if (!shop.hasReachedFreeShipping()) {
				// Counts items whose current best offer is from this shop. Below free shipping the
				// shop only counts while its total covers the estimated postage; a shop without
				// articles has nothing to send and keeps its flag.
				int shopId = shop.getShopId();
				int articles = 0;
				for (Item item : mItemStore) {
					if (item.getBestShopId() == shopId) articles++;
				}
				if (articles > 0) {
					boolean brokenEven = (estimateShippingCosts(articles) <= mTotals[shopNum]);
					if (shop.hasBrokenEven() != brokenEven) {
						changed = true;
					}
					shop.setHasBrokenEven(brokenEven);
				}
			}
		}

		return changed;
	}


	/**
	 * Get estimated shipping costs for number of articles
	 * @param articles Number of articles in package
	 * @return Estimated shipping costs
	 */
	public float estimateShippingCosts(int articles)
	{
		// Zero articles cost nothing.
		if (articles == 0)
			return 0;

		/* Guess 340g per article */
		float weight = articles * 0.34f; 

		float shippingCosts;
		if (weight <= 0.5f)
			shippingCosts = 0.85f;
		else if (weight <= 1.0f)
			shippingCosts = 1.4f;
		else if (weight <= 2.0f)
			shippingCosts = 3.9f;
		else if (weight <= 10.0f)
			shippingCosts = 5.9f;
		else if (weight <= 20.0f)
			shippingCosts = 10.9f;
		else if (weight <= 31.5f)
			shippingCosts = 12.9f;
		else
			return 1000.0f; 

		return shippingCosts;
	}

	/**
	 * Returns null when no shop has this id.
	 */
	public ShopBase getShopForId(int shopId) {
		for (ShopBase shop : mShops) 
			if (shopId == shop.getShopId()) 
				return shop;
		return null;
	}

	/**
	 * Set the total value calculated before
	 * @param totalValue Value in euro
	 */
	public void setTotalValue(float totalValue) {
		// Overwritten by the next calculateValue.
		mTotalValue = totalValue;
	}

	/**
	 * @return the total of all offers
	 */
	public float getTotalValue() {
		return mTotalValue;
	}

}
