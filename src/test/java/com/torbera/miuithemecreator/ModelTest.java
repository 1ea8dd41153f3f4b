/*
 * Robolectric unit tests cover the model classes: ThemeManifest parsing a description.xml,
 * ResourceNames mapping theme paths to resource codes, and ResourceInfo serialising to JSON. The
 * first manifest test writes its file through ThemeXmlWriter from a Project, so it checks that the
 * writer and the reader agree. The second feeds hand-written XML to cover other locales and a
 * malformed number. Expected maps are built with the map helper, and TemporaryFolder gives each
 * test its own root, which is deleted afterwards.
 */
package com.torbera.miuithemecreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torbera.miuithemecreator.model.ResourceInfo;
import com.torbera.miuithemecreator.model.ResourceNames;
import com.torbera.miuithemecreator.model.ResourceRef;
import com.torbera.miuithemecreator.model.ThemeManifest;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

/** model/: what ThemePacker reads from a theme's description.xml and the records it writes. */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Pairs the arguments as key, value, key, value; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key. HashMap keeps null values, which the JSON
     * test relies on.
     */
    private static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put(keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /** The description.xml the app writes carries a fallback and a zh_CN text of each kind. */
    @Test
    public void manifestReadsTheAppsDescription() {
        Project project = new Project();
        project.setRootDir(tmp.getRoot());
        // The data folder is created first so that the writer has somewhere to put
        // description.xml.
        project.getDataDir().mkdirs();
        project.getThemeInfo().setTitle("Sky");
        project.getThemeInfo().setAuthor("Ann");
        project.getThemeInfo().setDesigner("Bob");
        project.getThemeInfo().setVersion("2.1");
        // writeThemeDescription reads the static ThemeStorage.uiVersion, and the 8 set here is
        // what getPlatform returns below. Afterwards -1 is put back for the tests that follow.
        ThemeStorage.uiVersion = 8;
        ThemeXmlWriter.writeThemeDescription(project);
        ThemeStorage.uiVersion = -1;

        ThemeManifest manifest = new ThemeManifest(new File(project.getDataDir(), "description.xml"));
        assertEquals("2.1", manifest.getVersion());
        assertEquals(8, manifest.getPlatform());
        // The title goes in unchanged under both keys. Author and designer gain a fixed suffix,
        // and the description is that suffix text alone.
        assertEquals(map("fallback", "Sky", "zh_CN", "Sky"), manifest.getTitles());
        String ann = "Ann - Created by MIUI Theme Creator";
        assertEquals(map("fallback", ann, "zh_CN", ann), manifest.getAuthors());
        assertEquals("Bob - Created by MIUI Theme Creator", manifest.getDesigners().get("zh_CN"));
        assertEquals(map("fallback", "Created by MIUI Theme Creator", "zh_CN", "Created by MIUI Theme Creator"),
                manifest.getDescriptions());
    }

    /** Other locales and a later unlocalized list entry; a bad number keeps what was read before it. */
    @Test
    public void manifestLocalesAndBadPlatform() throws Exception {
        File file = tmp.newFile("description.xml");
        // The top-level title sets fallback to Top, the en_US entry adds a locale, and the later
        // plain title overwrites fallback with Plain. uiVersion sets the platform to 7. v10 then
        // fails to parse, so the platform stays 7 and the author after it is never read.
        Files.write(file.toPath(), ("<theme><title>Top</title><titles><title locale=\"en_US\">En</title>"
                + "<title>Plain</title></titles><uiVersion>7</uiVersion><platform>v10</platform>"
                + "<author>late</author></theme>").getBytes("UTF-8"));
        ThemeManifest manifest = new ThemeManifest(file);
        assertEquals(map("fallback", "Plain", "en_US", "En"), manifest.getTitles());
        assertEquals(7, manifest.getPlatform());
        assertTrue(manifest.getAuthors().isEmpty());
        // With no version element, the version defaults to 1.0.
        assertEquals("1.0", manifest.getVersion());
    }

    @Test
    public void resolveNameGivesTheResourceCodeOfAThemePath() {
        // Known folders and packages map to a code, and wallpaper files split by file name.
        // Anything else, such as wallpaper/other.jpg, comes back unchanged, and null stays null.
        assertEquals("ringtone", ResourceNames.resolveName("ringtones/ringtone.mp3"));
        assertEquals("fonts", ResourceNames.resolveName("fonts/Roboto-Regular.ttf"));
        assertEquals("wallpaper", ResourceNames.resolveName("wallpaper/default_wallpaper.jpg"));
        assertEquals("lockscreen", ResourceNames.resolveName("wallpaper/default_lock_wallpaper.jpg"));
        assertEquals("lockstyle", ResourceNames.resolveName("lockscreen"));
        assertEquals("launcher", ResourceNames.resolveName("com.miui.home"));
        assertEquals("statusbar", ResourceNames.resolveName("com.android.systemui"));
        assertEquals("icons", ResourceNames.resolveName("icons"));
        assertEquals("wallpaper/other.jpg", ResourceNames.resolveName("wallpaper/other.jpg"));
        assertNull(ResourceNames.resolveName(null));
    }

    /** The record keeps every key, absent strings as JSON null, even inside maps and references. */
    @Test
    public void resourceInfoJsonHasEveryKeyWithNulls() throws Exception {
        // Only localId, titles, one built-in preview and one sub-resource are set, yet every other
        // key must still appear.
        ResourceInfo info = new ResourceInfo();
        info.setLocalId("abc");
        // The null zh_CN title shows that a null inside a map stays as a key with a JSON null
        // value.
        info.setTitles(map("fallback", "Sky", "zh_CN", null));
        info.putBuiltInPreview("fallback", Arrays.asList("preview/preview_icons_1.jpg"));
        // The reference is built with its parent info, from which it takes the localId abc seen in
        // the JSON.
        info.addSubResource(new ResourceRef(info, "wallpaper"));
        JSONObject json = info.toJson();

        TreeSet<String> keys = new TreeSet<>();
        // json.keys() gives an Iterator, not a collection, so it is copied into a sorted set to
        // compare all 23 keys at once.
        for (Iterator<String> it = json.keys(); it.hasNext(); ) keys.add(it.next());
        assertEquals(new TreeSet<>(Arrays.asList("localId", "onlineId", "assemblyId", "productId", "hash",
                "platform", "size", "updatedTime", "version", "authors", "designers", "titles", "descriptions",
                "builtInThumbnails", "builtInPreviews", "thumbnails", "previews", "parentResources",
                "subResources", "extraMeta", "metaPath", "contentPath", "rightsPath")), keys);
        assertEquals("abc", json.getString("localId"));
        assertTrue(json.isNull("onlineId") && json.isNull("version") && json.isNull("rightsPath"));
        // An unset size is written as 0, not as null like the unset strings.
        assertEquals(0, json.getLong("size"));
        assertTrue(json.getJSONObject("titles").has("zh_CN") && json.getJSONObject("titles").isNull("zh_CN"));
        assertEquals("preview/preview_icons_1.jpg",
                json.getJSONObject("builtInPreviews").getJSONArray("fallback").getString(0));
        // Unset lists such as thumbnails come out as empty arrays, not null.
        assertEquals(0, json.getJSONArray("thumbnails").length());
        JSONObject ref = json.getJSONArray("subResources").getJSONObject(0);
        assertEquals("abc wallpaper", ref.getString("localId") + " " + ref.getString("resourceCode"));
        assertTrue(ref.has("metaPath") && ref.isNull("metaPath"));
    }
}
