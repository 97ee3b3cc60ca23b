package com.gallatix.commons.annotation;

/**
 * Marks a method that coverage counts leave out.
 *
 */
public @interface CoberturaIgnore {
}
