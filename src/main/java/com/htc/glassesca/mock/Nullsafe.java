/*
 * Declares a class-retained annotation for types that, through the Nonnull type-qualifier default,
 * marks the methods and parameters of the annotated type as non-null. It takes a required mode and
 * an optional trust list.
 */
package com.htc.glassesca.mock;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.annotation.Nonnull;
import javax.annotation.meta.TypeQualifierDefault;

import kotlin.annotations.jvm.MigrationStatus;
import kotlin.annotations.jvm.UnderMigration;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
@Nonnull
@TypeQualifierDefault(value = {ElementType.METHOD, ElementType.PARAMETER})
@UnderMigration(status = MigrationStatus.STRICT)
public @interface Nullsafe {
  Mode value();

  // When omitted, the trust list is an empty class array with trustAll set to true.
  TrustList trustOnly() default @TrustList(value = {}, trustAll = true);

  public static enum Mode {
    LOCAL,
    STRICT
  }

  public static @interface TrustList {
    Class<?>[] value();
    boolean trustAll() default false;
  }
}
