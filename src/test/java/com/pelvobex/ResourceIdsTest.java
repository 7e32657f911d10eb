/*
 * Uses reflection to walk the nested types of R, except styleable, and asks the app's Resources to
 * resolve the value of each static int field. Both the type name and the entry name must match the
 * field's class and name.
 */
package com.pelvobex;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Guard: every id in the committed R.java names the same resource in the apk that aapt built. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
	@Test
	public void everyIdOfRNamesItsResourceInTheApk() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		for (Class<?> type : R.class.getClasses()) {
			// The styleable fields hold attribute indexes and int arrays, not resource ids, so
			// they would not resolve.
			if (type.getSimpleName().equals("styleable")) continue;
			for (Field f : type.getFields()) {
				if (!Modifier.isStatic(f.getModifiers()) || f.getType() != int.class) continue;
				int id = f.getInt(null);
				// The message is the field name here and the type name below, so a failure names
				// the other half of the pair.
				assertEquals(f.getName(), type.getSimpleName(), res.getResourceTypeName(id));
				assertEquals(type.getSimpleName(), f.getName(), res.getResourceEntryName(id));
			}
		}
	}
}
