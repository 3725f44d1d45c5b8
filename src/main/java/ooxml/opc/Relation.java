/*
 * Immutable record of a relation's target, its type, and whether the target is external.
 */
package ooxml.opc;

public class Relation {

	private String target;
	private String type;
	/**
	 * False unless set by the three-argument constructor.
	 */
	private boolean external;

	private Relation() {

	}

	public Relation(String target, String type) {
		this.target = target;
		this.type = type;
	}

	public Relation(String target, String type, boolean external) {
		this(target, type);
		this.external = external;
	}

	public boolean IsExternal() {
		return external;
	}

	public String getTarget() {
		return target;
	}

	public String getType() {
		return type;
	}

}
