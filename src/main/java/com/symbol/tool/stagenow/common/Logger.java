/*
 * Declares an empty Logger class with no fields or methods.
 */
package com.symbol.tool.stagenow.common;

public class Logger {}
