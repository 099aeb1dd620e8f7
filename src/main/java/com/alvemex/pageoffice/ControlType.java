/*
 * Names the two control kinds, Office and PDF, as a package-private enum.
 */
package com.alvemex.pageoffice;

enum ControlType {

    Office,
    PDF;

}
