/*
 * Runtime annotation for types that names a TableSuffixCreator implementation class, which is
 * readable by reflection at run time.
 */
package com.velrotia.jpa;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface AddTableSuffix {

    Class<? extends TableSuffixCreator> creatorFactory();
}
