/*
 * Unary operator codes with their text forms, plus per-instance fields.
 */
package jp.garrerix.kotonoha;

class Operator {
	static final int NEG = 1, NOT = 2, INV = 3;
	static final String STRNEG = "neg", STRNOT = "!", STRINV = "~";
	int pos;
	int size;
	int operator;
}
