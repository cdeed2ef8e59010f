/*
 * Builds the app's menu from a JSON array stored in an asset file, picking a language-specific
 * file when one exists. loadMenuItems parses each object into a MenuItem2, resolves labels that
 * name string resources, sorts the items by order, and caches the list in the single lazily
 * created instance. isMenuItemVisible reloads that cache when it is null or empty and looks an
 * item up by id, and hasTeamOrChatsMenu combines two such lookups.
 */
package com.evrizo.mobile.android;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuSettingsLoader {
    private static MenuSettingsLoader instance;
    /**
     * Cached result of the latest loadMenuItems call; null until the first load.
     */
    private ArrayList<MenuItem2> menuItems = null;

    private MenuSettingsLoader() {
    }

    /**
     * Reads a static int field by name through reflection, used here to turn a label into a string
     * resource id. The argument to getInt is ignored for a static field. Any failure, such as no
     * field with that name, yields -1, which callers treat as no match.
     */
    private int getStaticIntValue(String variableName, @SuppressWarnings("rawtypes") Class clazz) {
        try {
            Field f = clazz.getDeclaredField(variableName);
            return f.getInt(f);

        } catch (Exception e) {
            return -1;
        }
    }

    public static MenuSettingsLoader getInstance() {
        if (instance == null) {
            instance = new MenuSettingsLoader();
        }
        return instance;
    }

    // Reads the localized menu settings asset, falling back to the default one.
    private CharSequence readMenuSettings(Context context) {
        BufferedReader in = null;
        try {
            // The lowercased language code is appended to the asset name; for example, German
            // looks for menu_settings-de before falling back to menu_settings.
            String currentLang = Locale.getDefault().getLanguage().toLowerCase();

            if (Arrays.asList(context.getResources().getAssets().list("")).contains("menu_settings-" + currentLang)) {
                in = new BufferedReader(new InputStreamReader(context.getAssets().open("menu_settings-" + currentLang)));
            } else {
                in = new BufferedReader(new InputStreamReader(context.getAssets().open("menu_settings")));
            }
            StringBuilder buf = new StringBuilder();
            String line = null;
            // Lines are joined with no separator between them.
            while ((line=in.readLine()) != null) {
                buf.append(line);
            }
            return buf;
        } catch (IOException | NullPointerException ex) {
            // An I/O error or a null pointer yields an empty string, which loadMenuItems treats as
            // no items.
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean hasTeamOrChatsMenu() {
        return getInstance().isMenuItemVisible("menu_cyritec", EvrizoApplication.getInstance()) || getInstance().isMenuItemVisible("menu_chats", EvrizoApplication.getInstance());
    }

    public boolean isMenuItemVisible(String id, Context context) {
        // An empty cache is reloaded too, so a missing or empty settings file is read again on
        // every call.
        if (menuItems == null || menuItems.size() == 0) {
            loadMenuItems(context);
        }

        if (menuItems != null && menuItems.size()>0) {
            for(MenuItem2 i: menuItems) {
                // The first item with a matching id decides the result; an unknown id returns
                // false.
                if (i.getId().equals(id)) {
                    return i.isVisible();
                }
            }
        }
        return false;
    }

    public ArrayList<MenuItem2> loadMenuItems(Context context) {
        MenuItem2 item = null;
        // Each call replaces the cache, so a null context leaves it empty.
        menuItems = new ArrayList<>();
        if (context != null) {
            String s = readMenuSettings(context).toString();

            if (!TextUtils.isEmpty(s)) {
                try {
                    JSONArray json = new JSONArray(s);

                    for (int i=0;i<json.length();i++) {
                        JSONObject o = json.optJSONObject(i);
                        if (o != null) {
                            // Missing keys default to a null id and label, hidden, not a web view,
                            // no url and order -1; objects without an id are skipped.
                            String id = o.optString("id", null);
                            String label = o.optString("label", null);
                            boolean isWebView = o.optBoolean("isWebView", false);
                            boolean visible = o.optBoolean("visible", false);
                            String url = o.optString("url", null);
                            int order = o.optInt("order", -1);

                            // A label may name a string resource; resolve it when it does.
                            if (label != null) {
                                int labelResId = getStaticIntValue(label, R.string.class);
                                // A label that matches no string field is kept as literal text.
                                if (labelResId != -1) {
                                    label = context.getString(labelResId);
                                }
                            }

                            if (id != null) {
                                item = new MenuItem2(id, label, visible, order, isWebView, url);
                                menuItems.add(item);
                            }
                        }
                    }
                } catch (JSONException e1) {
                    // A JSON error keeps the items parsed before it, and those items are still
                    // sorted.
                    e1.printStackTrace();
                }
            }
            // Items are sorted by ascending order, and Collections.sort is stable, so items with
            // equal orders keep their file order; for example, orders 3, -1, 1 become -1, 1, 3.
            Collections.sort(menuItems, new Comparator<MenuItem2>() {
                public int compare(MenuItem2 c1, MenuItem2 c2) {
                    if(c2.getOrder() > c1.getOrder()) {
                        return -1;
                    } if(c1.getOrder() == c2.getOrder()) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });
        }

        return menuItems;
    }

    /**
     * This is a non-static inner class, so each item holds a reference to the loader that built it
     * and needs an outer instance to be created.
     */
    public class MenuItem2 {
        String id;
        String label;
        int order;
        boolean visible;
        boolean webView;
        String url;

        /**
         * The parameter order differs from the field order: visible comes before order.
         */
        public MenuItem2(String id, String label, boolean visible, int order, boolean webView, String url) {
            this.id = id;
            this.label = label;
            this.visible = visible;
            this.order = order;
            this.webView = webView;
            this.url = url;
        }

        public String getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }

        public int getOrder() {
            return order;
        }

        public String getUrl() {
            return url;
        }

        public boolean isVisible() {
            return visible;
        }

        public boolean isWebView() {
            return webView;
        }
    }
}
