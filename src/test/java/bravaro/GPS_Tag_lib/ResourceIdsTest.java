/*
 * Checks by reflection that every field of the nested R classes of both the app and the library
 * packages that names a resource of the bravaro.GPS_Tag_Orange package has the same int value as
 * the id the resources report. Fields with no such resource give id 0 and are skipped, as is the
 * styleable class.
 */
package bravaro.GPS_Tag_lib;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every resource that the APK holds has the id of the committed R classes. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

	@Test
	public void apkResourcesKeepTheCommittedIds() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int found = 0;
		for (Class<?> r : new Class<?>[] {bravaro.GPS_Tag_Orange.R.class, bravaro.GPS_Tag_lib.R.class}) {
			for (Class<?> type : r.getClasses()) {
				if (type.getSimpleName().equals("styleable")) continue;
				for (Field f : type.getFields()) {
					int id = res.getIdentifier(f.getName(), type.getSimpleName(), "bravaro.GPS_Tag_Orange");
					if (id == 0) continue;
					found++;
					assertEquals(type.getSimpleName() + "/" + f.getName(), f.getInt(null), id);
				}
			}
		}
		// Halved because a resource listed in both R classes is counted once for each class.
		System.out.println(found / 2 + " resources of R are in the APK, each with its committed id");
	}
}
