package com.alterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import cn.com.alterex.ailink.R;

public class GuideTest extends AppTestBase {

	@Test
	public void firstLaunchShowsTheGuide() {
		GuideActivity guide = start(GuideActivity.class);
		assertNotNull(guide.findViewById(R.id.btn_login));
		assertNotNull(guide.findViewById(R.id.btn_register));
		assertNotNull(guide.findViewById(R.id.btn_stroll));
		assertEquals(false, guide.isFinishing());
	}
}
