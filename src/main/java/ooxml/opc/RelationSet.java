package ooxml.opc;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Maps relation ids to Relation objects. Hashtable rejects null ids and null relations.
 */
public class RelationSet {

	private Hashtable relations;

	public RelationSet() {
		relations = new Hashtable();
	}

	public Hashtable getRelations() {
		return relations;
	}

	// Add a relation to the current set. The created id is returned for this relation
	public String Add(Relation rel) {
		String id = GenerateRelationId();
		relations.put(id, rel);

		return id;

	}

	// Generate a free relation id
	public String GenerateRelationId() {
		String id = null;
		// Picks the lowest free number. With rId1 and rId3 present, the next id is rId2.
		for (int i = 1; i < Integer.MAX_VALUE; i++) {
			id = "rId" + i;
			if (!relations.containsKey(id)) {
				return id;
			}

		}

		return id;

	}

	// Get a count of the number of relations in the current relations set
	public int getCount() {
		return relations.size();
	}

	// Clear the current set of relations
	public void Clear() {
		relations.clear();
	}

	// Add a relation with the provided ID to the current relations set.
	public void Add(String relId, Relation relation) {
		// Replaces any relation already stored under relId.
		relations.put(relId, relation);
	}

	/**
	 * Returns the target of the relation with the provided ID.
	 */
	public String getTarget(String relId) {
		Relation rel = (Relation) relations.get(relId);
		if (rel != null) {
			return rel.getTarget();
		}
		return null;
	}

	/**
	 * Returns the relation with the provided ID.
	 */
	public Relation getRelation(String relId) {
		return (Relation) relations.get(relId);

	}

	/*
	 * Get a relation from a collection by its resource relation type.
	 * Returns the target of the first matching relation.
	 */
	public String FindRelationByContentType(String relSchema) {
		// Types are compared ignoring case. Hashtable iteration order is unspecified, so when
		// several relations match, which target comes back is not fixed.
		for (Iterator enumer = relations.keySet().iterator(); enumer.hasNext();) {
			String key = (String) enumer.next();
			Relation rel = (Relation) relations.get(key);
			if (rel.getType().equalsIgnoreCase(relSchema)) {
				return rel.getTarget();
			}
		}

		return null;
	}

	/**
	 * Get relations from a collection by their resource relation type. Returns
	 * the targets of all relations of the provided relType
	 */
	public ArrayList FindRelationByContentTypes(String relType) {
		// Returns an empty list when nothing matches. Targets follow Hashtable iteration order,
		// not insertion order.
		ArrayList al = new ArrayList();

		for (Iterator enumer = relations.keySet().iterator(); enumer.hasNext();) {
			String key = (String) enumer.next();
			Relation rel = (Relation) relations.get(key);

			if (rel.getType().equalsIgnoreCase(relType)) {
				al.add(rel.getTarget());
			}

		}

		return al;
	}

}
