package app.belrazo.push;

import com.google.gson.Gson;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.belrazo.push.model.BelrazoPushSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

class SettingsLoader {

    SettingsLoader() {
    }

    /**
     * Reads the "belrazo-push.json" asset into one string. readLine drops line breaks, so lines are
     * joined with no separator. An IOException or NullPointerException gives an empty string
     * instead of throwing.
     */
    private String readConfigFile() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(
                new InputStreamReader(EvrizoApplication.getInstance().getAssets().open("belrazo-push.json")));

            // do reading, usually loop until end of file reading
            StringBuilder sb = new StringBuilder();
            String mLine;
            while ((mLine = reader.readLine()) != null) {
                sb.append(mLine);
            }
            return sb.toString();
        } catch (IOException | NullPointerException e) {
            return "";
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Gson returns null for empty input, so a failed read shows up as null settings.
     * PushClientCache treats null settings as not found.
     */
    BelrazoPushSettings loadSettings() {
        Gson gson = new Gson();

        String settingsString = readConfigFile();
        return gson.fromJson(settingsString, BelrazoPushSettings.class);
    }

}
