// Stand-in for the ActiveAndroid ORM (not served by any registry): marks a stored field (column name = field name).
package com.activeandroid.annotation;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
}
