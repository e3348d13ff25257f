package com.alterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alterex.options.shop.ShopMainFragment;
import com.alterex.options.shop.homepage.ShopDynamicFragment;
import com.alterex.options.shop.homepage.ShopServiceFragment;
import com.alterex.options.shop.openshop.ShopEditActivity;
import com.alterex.options.shop.openshop.ShopTypeActivity;
import com.alterex.options.user.NewLoginActivity;
import com.alterex.stubserver.State;
import com.alterex.util.StaticInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Random;

import cn.com.alterex.ailink.R;

public class ShopJobsTest extends AppTestBase {

	@Before
	public void resetShopStatics() {
		ShopServiceFragment.instance = null;
		ShopDynamicFragment.instance = null;
		ShopMainFragment.instance = null;
		StaticInfo.myShopList = null;
	}

	// ---- helpers ----

	static String freshMobile() {
		return "139" + String.format("%08d", new Random().nextInt(100000000));
	}

	/** Logs in through the SMS-code login; returns the new user's uid. */
	static int login(String mobile) {
		NewLoginActivity a = start(NewLoginActivity.class);
		((EditText) a.findViewById(R.id.et_mobile)).setText(mobile);
		a.findViewById(R.id.btn_send_code).performClick();
		waitFor(() -> server.state().codes.containsKey(mobile));
		((EditText) a.findViewById(R.id.et_code)).setText(server.state().codes.get(mobile));
		a.findViewById(R.id.btn_login).performClick();
		waitFor(a::isFinishing);
		return Integer.parseInt(StaticInfo.uid);
	}

	/** Hands the result the callee set back to the caller that started it for a result. */
	static void back(Activity caller, Activity callee) {
		shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
		waitFor(() -> true);
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** A fresh user opens a shop through the Shop tab's "open shop" form; returns the new shop. */
	State.Shop openShop(String name) {
		int uid = login(freshMobile());
		HomeActivity home = start(HomeActivity.class);
		waitFor(() -> home.findViewById(R.id.btn_openshop) != null);
		home.findViewById(R.id.btn_openshop).performClick();
		ShopEditActivity edit = next(home, ShopEditActivity.class);
		type(edit, R.id.name, name);
		type(edit, R.id.desc, "小店");
		type(edit, R.id.address, "1号楼");
		type(edit, R.id.phone, "01088888888");
		edit.findViewById(R.id.ll_shoptype).performClick();
		ShopTypeActivity types = next(edit, ShopTypeActivity.class);
		ListView typeList = (ListView) types.findViewById(R.id.listview);
		waitFor(() -> typeList.getChildCount() > 0);
		typeList.getChildAt(0).findViewById(R.id.rl_shoptype).performClick();
		types.findViewById(R.id.btn_right).performClick();
		back(edit, types);
		assertEquals("餐饮", ((TextView) edit.findViewById(R.id.type)).getText().toString());
		edit.findViewById(R.id.ll_shopcomm).performClick();
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("comms", "1").putExtra("comms_name", "阳光小区"));
		edit.findViewById(R.id.btn_right).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && server.state().users.get(uid).shop.length() > 0);
		return server.state().shops.get(Integer.parseInt(server.state().users.get(uid).shop));
	}

	// ---- jobs ----

	@Test
	public void openNewShop() {
		State.Shop s = openShop("新开小馆");
		assertEquals("新开小馆", s.name);
		assertEquals("餐饮", s.type);
		assertEquals("1", s.comm);
		assertEquals("01088888888", s.phone);
	}
}
