/*
 * Builds three static tables that map the ordinals of DocumentVersion, OpenModeType and
 * DocumentOpenType constants to fixed case numbers, holding the same values as SwitchMapsB. Every
 * table has one slot per enum constant and is filled once as the class loads; a constant that is
 * not listed reads as 0.
 */
package com.alvemex.pageoffice;

final class SwitchMapsC
{
    static final int[] DOCUMENT_OPEN_TYPE_CASES;
    static final int[] OPEN_MODE_TYPE_CASES;
    /**
     * Its initializer runs ahead of the static block, so the array exists when the block starts
     * writing; the other two arrays are created in the block just before they are filled.
     */
    static final int[] DOCUMENT_VERSION_CASES = new int[DocumentVersion.values().length];

    static
    {
        // A constant that cannot be found at run time throws NoSuchFieldError here; the empty
        // catch skips just that slot, which stays 0, and filling carries on with the next line.
        try {
            DOCUMENT_VERSION_CASES[DocumentVersion.Word2003.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            DOCUMENT_VERSION_CASES[DocumentVersion.Excel2003.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            DOCUMENT_VERSION_CASES[DocumentVersion.PowerPoint2003.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            DOCUMENT_VERSION_CASES[DocumentVersion.Word2007.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            DOCUMENT_VERSION_CASES[DocumentVersion.Excel2007.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            DOCUMENT_VERSION_CASES[DocumentVersion.PowerPoint2007.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        // Twelve open modes get numbers 1 to 12 in the order listed; for example, docAdmin reads 2
        // and xlsReadOnly reads 9.
        OPEN_MODE_TYPE_CASES = new int[OpenModeType.values().length];
        try {
            OPEN_MODE_TYPE_CASES[OpenModeType.docRevisionOnly.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            OPEN_MODE_TYPE_CASES[OpenModeType.docAdmin.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            OPEN_MODE_TYPE_CASES[OpenModeType.docNormalEdit.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            OPEN_MODE_TYPE_CASES[OpenModeType.docReadOnly.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            OPEN_MODE_TYPE_CASES[OpenModeType.docHandwritingOnly.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            OPEN_MODE_TYPE_CASES[OpenModeType.docSubmitForm.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            OPEN_MODE_TYPE_CASES[OpenModeType.docCommentOnly.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            OPEN_MODE_TYPE_CASES[OpenModeType.xlsNormalEdit.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            OPEN_MODE_TYPE_CASES[OpenModeType.xlsReadOnly.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            OPEN_MODE_TYPE_CASES[OpenModeType.xlsSubmitForm.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            OPEN_MODE_TYPE_CASES[OpenModeType.pptNormalEdit.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            OPEN_MODE_TYPE_CASES[OpenModeType.pptReadOnly.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        // The three document open types map to 1, 2 and 3 in the order Word, Excel, PowerPoint.
        DOCUMENT_OPEN_TYPE_CASES = new int[DocumentOpenType.values().length];
        try {
            DOCUMENT_OPEN_TYPE_CASES[DocumentOpenType.Word.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            DOCUMENT_OPEN_TYPE_CASES[DocumentOpenType.Excel.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            DOCUMENT_OPEN_TYPE_CASES[DocumentOpenType.PowerPoint.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
