/*
 * Holds the current and previous script names and a counter, and round-trips all three through a
 * comma-joined save string.
 */
package jp.garrerix.kotonoha;

class ScriptStatus{
	String name;				//現在のスクリプト系
	String name2;				//一つ前のスクリプト系
	int counter;
	
	void setName(String name){
		try{
			// Keeps the text between the last slash and the last dot, so "scr/a01.txt" becomes
			// "a01"; with no dot the end index is -1 and the catch keeps the whole string.
			this.name = name.substring(name.lastIndexOf('/') + 1,name.lastIndexOf('.'));
		}catch(StringIndexOutOfBoundsException e){	//拡張子なしの場合はそのまま使う。
			this.name = name;
		}
	}
	String getName(){
		return name;
	}
	
	void setName2(String name){
		try{
			this.name2 = name.substring(name.lastIndexOf('/') + 1,name.lastIndexOf('.'));
		}catch(StringIndexOutOfBoundsException e){	//拡張子なしの場合はそのまま使う。
			this.name2 = name;
		}
	}
	String getName2(){
		return name2;
	}
	
	void setCounter(int counter){
		this.counter = counter;
	}
	int getCounter(){
		return counter;
	}
	void setSaveString(String str){
		String param[] = str.split(",");

		// Any other field count leaves all three values unchanged.
		if(param.length == 3){
			name = (param[0].equals("null")) ? null:param[0];
			name2 = (!param[1].equals("null")) ? param[1]:null;
			counter = Integer.parseInt(param[2]);
		}

	}

	String getSaveString(){
		return name + "," + name2 + "," + counter;
	}
}
