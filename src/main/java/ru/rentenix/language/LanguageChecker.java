/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package ru.rentenix.language;

public class LanguageChecker {
}
