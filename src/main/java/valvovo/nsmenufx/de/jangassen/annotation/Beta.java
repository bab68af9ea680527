package valvovo.nsmenufx.de.jangassen.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Classes, methods and fields marked with this annotation are not stable and might change in future versions.
 * Do not use them unless you know what you are doing. Support for these methods is not guaranteed.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface Beta {
}
