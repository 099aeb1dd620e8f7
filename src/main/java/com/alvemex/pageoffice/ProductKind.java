/*
 * Two product kinds, Office documents and PDF, with no further state.
 */
package com.alvemex.pageoffice;

enum ProductKind {
    Office,
    PDF
}
