/*
 * Checks, under Robolectric, the utilities the screens rely on: StringUtils turning stored times,
 * trip seconds and car brand and model ids into display text and logos, CroutonUtils message
 * lifetimes, ACache entries shared across get calls, and MyDatabase city lookups by code. The
 * brand and city tests walk every entry in the bundled assets and database, so a single bad record
 * fails the whole test. Each test builds what it needs from the application context and calls
 * nothing in any set order.
 */
package com.ixvofen.chepm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;

import com.alibaba.fastjson.JSON;
import com.ixvofen.chepm.bean.AreaCityItem;
import com.ixvofen.chepm.bean.CarBrand;
import com.ixvofen.chepm.bean.CarBrandModel;
import com.ixvofen.chepm.bean.CarBrandModelMap;
import com.ixvofen.chepm.db.MyDatabase;
import com.ixvofen.chepm.utils.ACache;
import com.ixvofen.chepm.utils.CroutonUtils;
import com.ixvofen.chepm.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Style;

/** The rules of utils and db that the lists, the cache users, the car screens and the profile screens rest on. */
@RunWith(AppRunner.class)
public class UtilsRulesTest {

	/**
	 * Goes through toStringFromLong before friendly_time, so each assertion also tests the round
	 * trip through the stored string form; for example, ago(now, 20) is a time 20 seconds old and
	 * is expected to read "1分钟前".
	 */
	private static String ago(long now, long seconds) {
		// as the adapters call it: friendly_time(toStringFromLong(dateadd))
		return StringUtils.friendly_time(StringUtils.toStringFromLong(now - seconds));
	}

	@Test
	public void timesBecomeTheTextTheListsShow() {
		long now = StringUtils.toLong(StringUtils.getTodayString()); // the app's clock
		assertEquals("1分钟前", ago(now, 20));
		// 310 s is 5.17 minutes and is expected as 5, so minutes are truncated, not rounded.
		assertEquals("5分钟前", ago(now, 5 * 60 + 10));
		assertEquals("3小时前", ago(now, 3 * 3600 + 60));
		// 86460 s is just over one day; the text changes to words, not a count, from here.
		assertEquals("昨天", ago(now, 86400 + 60));
		assertEquals("前天", ago(now, 2 * 86400 + 60));
		assertEquals("5天前", ago(now, 5 * 86400));
		// At 30 days the text falls back to the plain date, formatted here in the default zone
		// from the same seconds.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date((now - 30 * 86400L) * 1000)), ago(now, 30 * 86400L));
		// the letter list shows today's messages as a clock time
		assertTrue(StringUtils.isToday(StringUtils.toStringFromLong(now)));
		// A time two days old must not count as today, or the letter list would show it as a clock
		// time.
		assertFalse(StringUtils.isToday(StringUtils.toStringFromLong(now - 2 * 86400)));
		// a refresh time never stored
		assertEquals("", StringUtils.friendly_time(null));
		// trip durations (seconds from the time wheels)
		assertEquals("1小时15分钟", StringUtils.intToXiaoShi(3600 + 15 * 60));
		// 900 s has no whole hour, and the hour part is expected to be left out entirely, not
		// shown as "0小时".
		assertEquals("15分钟", StringUtils.intToXiaoShi(15 * 60));
	}

	@Test
	public void croutonShowsItsMessageForTheTimeItsConfigurationGives() {
		// Both messages go on one activity's content view and are expected to be shown together.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CroutonUtils.showCrouton(activity, "一直显示", Style.CONFIRM, new Configuration.Builder().setDuration(-1).build());
		CroutonUtils.initCrouton(activity, "已保存");
		assertEquals(List.of("一直显示", "已保存"), Host.texts(activity.findViewById(android.R.id.content)));
		// After 3.5 s the default message is gone, while the one with duration -1 stays.
		Host.wait(3500); // the default configuration's 3 s
		assertEquals(List.of("一直显示"), Host.texts(activity.findViewById(android.R.id.content)));
	}

	@Test
	public void cacheKeepsEntriesUntilRemovedOrCleared() {
		Context context = RuntimeEnvironment.getApplication();
		ACache cache = ACache.get(context);
		String userInfo = "{\"user_id\":7,\"nickname\":\"老司机\"}";
		cache.put("userinfo", userInfo);
		cache.put("carList", "[{\"car_no\":\"京A12345\"}]");
		cache.put("chepmList", "[1]");
		cache.put("chepmListArea", "[2]");
		// another screen's ACache.get reads the same entries
		assertEquals(userInfo, ACache.get(context).getAsString("userinfo"));
		assertEquals("[1]", cache.getAsString("chepmList"));
		assertEquals("[2]", cache.getAsString("chepmListArea"));
		// A key never put reads as null, not "".
		assertNull(cache.getAsString("letterList"));

		cache.remove("carList");
		assertNull(cache.getAsString("carList"));
		assertEquals(userInfo, cache.getAsString("userinfo"));
		// FragmentMain stores the located city, which may be null
		cache.put("city", "深圳市");
		// Putting null over a stored value must leave the key reading as null.
		cache.put("city", null);
		assertNull(cache.getAsString("city"));

		// login: clear, then the new user's info
		cache.clear();
		cache.put("userinfo", "{\"user_id\":8}");
		assertNull(cache.getAsString("chepmList"));
		assertEquals("{\"user_id\":8}", cache.getAsString("userinfo"));
	}

	@Test
	public void brandTextAndLogoAreFoundFromThePickersIds() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String brandJson = StringUtils.toConvertString(context.getAssets().open("car_brands.txt"));
		String modelMapJson = StringUtils.toConvertString(context.getAssets().open("car_models.txt"));
		String modelListJson = StringUtils.toConvertString(context.getAssets().open("model_list_json.txt"));
		// the ids as ActivityBrandSelector hands them out
		List<CarBrand> brands = JSON.parseArray(brandJson, CarBrand.class);
		CarBrandModelMap map = JSON.parseObject(modelMapJson, CarBrandModelMap.class);
		ACache cache = ACache.get(context);
		int models = 0;
		for (CarBrand brand : brands) {
			// Model id 0 means brand only, so the text is just the brand name; with both ids the
			// text is "brand-model".
			assertEquals(brand.getBrand_name(), StringUtils.getBrandString(context, brand.getId(), 0));
			assertNotNull(StringUtils.getBrandBitmap(context, cache, brand.getId(), 0, modelListJson, brandJson, modelMapJson));
			// Every brand id must have a models entry in car_models.txt, or get returns null and
			// the loop throws.
			for (CarBrandModel model : map.getModels().get(brand.getId())) {
				assertEquals(brand.getBrand_name() + "-" + model.getModel_name(),
						StringUtils.getBrandString(context, brand.getId(), model.getId()));
				// Brand 0 with a model id must still find a logo through the model alone.
				assertNotNull(StringUtils.getBrandBitmap(context, cache, 0, model.getId(), modelListJson, brandJson, modelMapJson));
				models++;
			}
		}
		// Guards against empty assets passing the test by never entering the loop.
		assertTrue(models > 0);
		// a car with no brand
		assertEquals("", StringUtils.getBrandString(context, 0, 0));
		assertNull(StringUtils.getBrandBitmap(context, cache, 0, 0, modelListJson, brandJson, modelMapJson));
	}

	@Test
	public void everySelectableCityIsFoundByTheCodeAUserKeeps() {
		MyDatabase db = new MyDatabase(RuntimeEnvironment.getApplication());
		int cities = 0;
		for (String province : db.getProvinces()) {
			for (AreaCityItem city : db.getCityList(province)) {
				// ActivityCitySelector returns the code; the user's cityCode comes back as an int
				Cursor cursor = db.getCity(Integer.parseInt(city.getCity_code()) + "");
				assertEquals(city.getCity_name(), cursor.getString(1));
				cursor.close();
				cities++;
			}
		}
		assertTrue(cities > 1);
		assertEquals("深圳市", db.getCity("440300").getString(1));
	}
}
