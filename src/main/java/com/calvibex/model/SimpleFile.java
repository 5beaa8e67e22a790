package com.calvibex.model;

public class SimpleFile implements Comparable{
	public String remotefullpath;
	public String name;
	public SimpleFile(){
	}
	public SimpleFile(String _remotefullpath,String _name){
		this.remotefullpath = _remotefullpath;
		this.name = _name;
	}
	
	@Override
	public int compareTo(Object another) {
		SimpleFile s = (SimpleFile) another;
		if(!s.remotefullpath.equals(remotefullpath)) return 1;
		if(!s.name.equals(name)) return 1;
		return 0;
	}
}
