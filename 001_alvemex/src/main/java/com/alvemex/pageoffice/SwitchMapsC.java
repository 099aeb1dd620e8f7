package com.alvemex.pageoffice;

/**
 * Same tables as SwitchMapsB, filled the same way, held separately. Each array maps an enum
 * ordinal to a case number starting at 1. Unlisted constants stay 0.
 */
final class SwitchMapsC
{
    /**
     * These arrays are final references, but package code can still change their entries.
     */
    static final int[] $SwitchMap$com$alvemex$pageoffice$DocumentOpenType;
    static final int[] $SwitchMap$com$alvemex$pageoffice$OpenModeType;
    static final int[] $SwitchMap$com$alvemex$pageoffice$DocumentVersion = new int[DocumentVersion.values().length];

    /**
     * Every assignment catches NoSuchFieldError on its own. If an enum constant is absent at run
     * time, only that entry is skipped, and the class still loads.
     */
    static
    {
        try {
            // The case numbers follow the order listed here. Changing the enum order moves the
            // index but keeps the number.
            $SwitchMap$com$alvemex$pageoffice$DocumentVersion[DocumentVersion.Word2003.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$alvemex$pageoffice$DocumentVersion[DocumentVersion.Excel2003.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$alvemex$pageoffice$DocumentVersion[DocumentVersion.PowerPoint2003.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$alvemex$pageoffice$DocumentVersion[DocumentVersion.Word2007.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$alvemex$pageoffice$DocumentVersion[DocumentVersion.Excel2007.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$alvemex$pageoffice$DocumentVersion[DocumentVersion.PowerPoint2007.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        // Sized from OpenModeType when this class initializes. Docs, spreadsheet and presentation
        // modes get numbers 1 to 12.
        $SwitchMap$com$alvemex$pageoffice$OpenModeType = new int[OpenModeType.values().length];
        try {
            $SwitchMap$com$alvemex$pageoffice$OpenModeType[OpenModeType.docRevisionOnly.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$alvemex$pageoffice$OpenModeType[OpenModeType.docAdmin.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$alvemex$pageoffice$OpenModeType[OpenModeType.docNormalEdit.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$alvemex$pageoffice$OpenModeType[OpenModeType.docReadOnly.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$alvemex$pageoffice$OpenModeType[OpenModeType.docHandwritingOnly.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$alvemex$pageoffice$OpenModeType[OpenModeType.docSubmitForm.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$alvemex$pageoffice$OpenModeType[OpenModeType.docCommentOnly.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$alvemex$pageoffice$OpenModeType[OpenModeType.xlsNormalEdit.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$alvemex$pageoffice$OpenModeType[OpenModeType.xlsReadOnly.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$alvemex$pageoffice$OpenModeType[OpenModeType.xlsSubmitForm.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$alvemex$pageoffice$OpenModeType[OpenModeType.pptNormalEdit.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$alvemex$pageoffice$OpenModeType[OpenModeType.pptReadOnly.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        // Word, Excel and PowerPoint map to 1, 2 and 3. Any other DocumentOpenType constant stays
        // 0.
        $SwitchMap$com$alvemex$pageoffice$DocumentOpenType = new int[DocumentOpenType.values().length];
        try {
            $SwitchMap$com$alvemex$pageoffice$DocumentOpenType[DocumentOpenType.Word.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$alvemex$pageoffice$DocumentOpenType[DocumentOpenType.Excel.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$alvemex$pageoffice$DocumentOpenType[DocumentOpenType.PowerPoint.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
