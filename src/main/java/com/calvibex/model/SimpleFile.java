/*
 * Pairs a remote path with a file name, sortable by path then name.
 */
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
		// ("/a","z") sorts before ("/b","a"); a non-SimpleFile argument throws ClassCastException.
		SimpleFile s = (SimpleFile) another;
		if(!s.remotefullpath.equals(remotefullpath)) return remotefullpath.compareTo(s.remotefullpath);
		return name.compareTo(s.name);
	}
}
