/*
 * Builds three lookup tables that turn the ordinal of a DocumentVersion, OpenModeType or
 * DocumentOpenType constant into a fixed case number code can branch on. Each table is sized to
 * its enum's full value count and filled once when the class loads. Constants not listed keep 0.
 * SwitchMapsC builds the same three tables with the same numbers.
 */
package com.alvemex.pageoffice;

final class SwitchMapsB
{
    static final int[] DOCUMENT_OPEN_TYPE_CASES;
    static final int[] OPEN_MODE_TYPE_CASES;
    /**
     * Allocated by its initializer, which runs before the static block, so the block can write
     * into it at once; the other two tables are allocated inside the block before their first
     * writes.
     */
    static final int[] DOCUMENT_VERSION_CASES = new int[DocumentVersion.values().length];

    static
    {
        // Each write has its own try, so a constant missing at run time raises NoSuchFieldError
        // only for that entry; the catch skips it, leaves 0, and the following entries are still
        // filled.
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
        // Open modes are numbered 1 to 12 in listing order, so docRevisionOnly reads 1 and
        // pptReadOnly reads 12.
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
        // Word, Excel and PowerPoint map to 1, 2 and 3.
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
