/*
 * Saves preference edits with Editor.apply when the runtime has it, found once by reflection at
 * class load, and otherwise with commit.
 */
package unnamed;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class EditorCompat {
  private static final Method applyMethod = findApplyMethod();

  private static Method findApplyMethod() {
    try {
      Class<SharedPreferences.Editor> cls = SharedPreferences.Editor.class;
      return cls.getMethod("apply");
    }
    catch (NoSuchMethodException e) {
      return null;
    }
  }

  public static void applyOrCommit(SharedPreferences.Editor editor) {
    // If apply throws or cannot be accessed, control falls through to commit, so the edit is still
    // written.
    if (applyMethod != null) {
      try {
        applyMethod.invoke(editor);
        return;
      }
      catch (InvocationTargetException unused) {
        // fall through
      }
      catch (IllegalAccessException unused) {
      }
    }
    editor.commit();
  }
}
