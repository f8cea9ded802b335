/*
 * Describes the cross-platform plugin the app was built with: its framework, that framework's
 * version and the plugin's version.
 */
package app.mediation.analytics.params;

import java.util.HashMap;
import java.util.Map;

public class PluginParams {
    public final PluginFramework framework;
    public final String frameworkVersion;
    public final String pluginSdkVersion;

    public PluginParams(PluginFramework framework, String frameworkVersion, String pluginSdkVersion) {
        this.framework = framework;
        this.frameworkVersion = frameworkVersion;
        this.pluginSdkVersion = pluginSdkVersion;
    }

    public enum PluginFramework {
        UNITY("unity"),
        FLUTTER("flutter"),
        REACT_NATIVE("react-native"),
        CORDOVA("cordova"),
        XAMARIN("xamarin");

        /**
         * Filled by the static block below, which runs after every constant exists. Looking up
         * "react-native" gives REACT_NATIVE, and an unknown value gives null.
         */
        public static final Map<String, PluginFramework> byName = new HashMap<>();

        static {
            for (PluginFramework framework : values()) {
                byName.put(framework.value, framework);
            }
        }

        public final String value;

        PluginFramework(String value) {
            this.value = value;
        }
    }
}
