/*
 * Keeps a single lazily created ThemeManager that callers fetch through getInstance.
 */
package iraq.max.pro.util;

import android.app.Activity;
import android.content.Context;

public class ThemeManager {
    private static ThemeManager instance;
    
    /**
     * Synchronized so two threads calling first cannot each create an instance.
     */
    public static synchronized ThemeManager getInstance(Context context) {
        if (instance == null) {
            instance = new ThemeManager();
        }
        return instance;
    }
    
    public void applyTheme(Activity activity) {
    }
}
