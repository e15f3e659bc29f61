package app.res;

import java.util.Objects;

public abstract class ObjectUtils {
    /**
     * Returns object, or defaultObj if object is null.
     * Throws if both are null.
     */
    public static <T> T orDefault(T object, T defaultObj) {
        // defaultObj is checked only when object is null; otherwise it is ignored.
        return object != null ? object : Objects.requireNonNull(defaultObj, "defaultObj");
    }
}
