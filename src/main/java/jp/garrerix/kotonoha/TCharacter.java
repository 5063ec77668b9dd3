/*
 * Holds per-character fields with no behavior; all members are package-private.
 */
package jp.garrerix.kotonoha;

class TCharacter {
    char character;
    String excharacter;
    boolean isName;
    int wait;
    int color;
    int pitch;
}
