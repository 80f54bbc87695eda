/*
 * Declares an empty class with no fields or methods.
 */
package com.veltefen.eft.entity;

public class RefreshEntity {
}
