/*
 * Reads every non-styleable field of the generated R class by reflection, keyed "type/name". It
 * then walks aapt's R.txt: keys already known must carry the same id, and new keys must not reuse
 * an id in the map.
 */
package com.jalritor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** aapt's R.txt against the given R: the project's resources keep the given ids, and nothing aapt adds takes one of them. */
public class ResourceIdsTest {

	@Test
	public void aaptKeepsTheGivenIds() throws Exception {
		Map<String, Integer> given = new HashMap<>();
		for (Class<?> type : R.class.getDeclaredClasses()) {
			if (type.getSimpleName().equals("styleable")) continue;
			for (Field f : type.getFields()) {
				given.put(type.getSimpleName() + "/" + f.getName(), f.getInt(null));
			}
		}
		// The file is looked up under the build.dir system property, "target" by default; an empty
		// file fails the first assert.
		List<String> lines = Files.readAllLines(Paths.get(System.getProperty("build.dir", "target"), "aapt-gen/R.txt"), StandardCharsets.UTF_8);
		assertTrue(lines.size() > 0);
		for (String line : lines) {
			// Lines have the form "int type name value". int[] lines and styleable entries are
			// skipped, and dots in names become underscores, as in R field names.
			String[] p = line.split(" ", 4);
			if (!p[0].equals("int") || p[1].equals("styleable")) continue;
			String key = p[1] + "/" + p[2].replace('.', '_');
			int id = Integer.decode(p[3]);
			if (given.containsKey(key)) {
				assertEquals(key, (int) given.get(key), id);
			} else {
				assertFalse(key + " takes a given id", given.containsValue(id));
			}
		}
	}
}
