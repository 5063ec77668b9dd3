/*
 * Binary tree node holding an expression string and two children.
 */
package jp.garrerix.kotonoha;

class Node {
	String expression;
	Node right, left;
}
