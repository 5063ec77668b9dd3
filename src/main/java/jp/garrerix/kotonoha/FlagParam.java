/*
 * A plain holder of a type, a key and an index.
 */
package jp.garrerix.kotonoha;

class FlagParam {
	int type;
	String key;
	int index;
}
