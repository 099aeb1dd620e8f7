package com.alvemex.pageoffice;

/**
 * Office 功能区工具栏
 */
public class RibbonToolbar {
}
