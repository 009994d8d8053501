package com.galderia.sellbase;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import com.galderia.sellbase.views.ItemRow;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import standin.ShopServer;

/** Runs the app against the stand-in shop server, on a device whose storage is mounted. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@BeforeClass
	public static void startShopServer() throws IOException {
		ShopServer.start();
	}

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Lets the main thread run until the condition holds, for at most 20 seconds. */
	static void waitFor(String what, BooleanSupplier condition) {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("Timed out waiting for " + what);
	}

	static DatabaseActivity launch() {
		return Robolectric.buildActivity(DatabaseActivity.class).setup().get();
	}

	/** Menu Add, then the code typed into the dialog and sent. */
	static void type(DatabaseActivity activity, String code) {
		shadowOf(activity).clickMenuItem(R.id.menu_add);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.DialogCode)).setText(code);
		dialog.findViewById(R.id.DialogSendButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types the code and waits until the list's total shows the given text. */
	static void add(DatabaseActivity activity, String code, String total) {
		type(activity, code);
		waitFor("total " + total, () -> total.equals(total(activity)));
	}

	/** Whether the options menu, as the activity makes and prepares it, shows Sell. */
	static boolean sellShown(DatabaseActivity activity) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu.findItem(R.id.menu_sell).isVisible();
	}

	static String total(DatabaseActivity activity) {
		return ((TextView) activity.findViewById(R.id.TotalValue)).getText().toString();
	}

	/** The list's row at the position, as its adapter makes it. */
	static ItemRow row(DatabaseActivity activity, int position) {
		ListView list = ((DatabaseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.listfragment)).getListView();
		return (ItemRow) list.getAdapter().getView(position, null, list);
	}

	/** What a new process would start without: the service, the items and the masters. */
	static void restart(SellApplication app) {
		app.setService(null);
		app.setItemStore(null);
		app.setOfferMaster(null);
		app.setShopMaster(null);
	}
}
