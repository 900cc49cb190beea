package nl.b3p.pzh.rwbp;

import java.io.Serializable;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The parameters of one search in the Solr index. Kept in the session, so that the
 * previous search can be repeated.
 */
public class SearchQuery implements Serializable {
    /**
     * Fixed, so a query kept in a serialized session can still be read after compatible changes to
     * this class.
     */
    private static final long serialVersionUID = 1L;

    /** Field searched when no searchFields are given. */
    public static final String ALL_FIELDS = "text";

    private String naam;
    private String term;
    private String extraFilter;
    private String facetQuery;
    private String facet;
    private String sortField;
    private String sortOrder;
    private String searchFields;
    private String authQuery;
    private int start;
    private int numResults;

    public SearchQuery(String naam, String term, String extraFilter, String facetQuery, String facet,
            String sortField, String sortOrder, String searchFields, String authQuery, int start, int numResults) {
        this.naam = naam;
        this.term = term;
        this.extraFilter = extraFilter;
        this.facetQuery = facetQuery;
        this.facet = facet;
        this.sortField = sortField;
        this.sortOrder = sortOrder;
        this.searchFields = searchFields;
        this.authQuery = authQuery;
        this.start = start;
        this.numResults = numResults;
    }

    public SolrQuery toQuery() {
        SolrQuery query = new SolrQuery();

        if (isEmpty(term)) {
            // With no term every document matches; the filters below still narrow the result.
            query.setQuery("*:*");
        } else {
            // Every word of the term must occur in one of the search fields
            String words = allWords(term);
            String q = "";
            String fields = isEmpty(searchFields) ? ALL_FIELDS : searchFields;
            // Blank entries are skipped. With fields "naam, plaatsnaam" and term "a b" the query
            // is naam:(a AND b) OR plaatsnaam:(a AND b). If every entry is blank, q stays empty.
            for (String field : fields.split(",")) {
                if (!field.trim().isEmpty()) {
                    q += (q.isEmpty() ? "" : " OR ") + field.trim() + ":(" + words + ")";
                }
            }
            query.setQuery(q);
        }

        if (!isEmpty(naam)) {
            // As a filter query, every word of naam must occur in the naam field, and the score is
            // left alone.
            query.addFilterQuery("naam:(" + allWords(naam) + ")");
        }
        if (!isEmpty(extraFilter)) {
            query.addFilterQuery(extraFilter);
        }
        if (!isEmpty(facetQuery)) {
            query.addFilterQuery(facetQuery);
        }
        if (!isEmpty(authQuery)) {
            // Only the authorization query gets its lower-case operators raised; the other filters
            // are passed as given.
            query.addFilterQuery(upperCaseOperators(authQuery));
        }

        // always asked, so that the answer holds a (possibly empty) list of facet fields
        query.setFacet(true);
        // Facet values without any hit are left out of the answer.
        query.setFacetMinCount(1);
        if (!isEmpty(facet)) {
            for (String field : facet.split(",")) {
                if (!field.trim().isEmpty()) {
                    query.addFacetField(field.trim());
                }
            }
        }

        if (!isEmpty(sortField)) {
            // Only "desc" in any case sorts descending; anything else, null included, sorts
            // ascending.
            SolrQuery.ORDER order = "desc".equalsIgnoreCase(sortOrder) ? SolrQuery.ORDER.desc : SolrQuery.ORDER.asc;
            query.setSort(sortField.trim(), order);
        }

        query.setStart(start);
        query.setRows(numResults);
        return query;
    }

    public JSONObject toJSON() throws JSONException {
        // org.json drops a key whose value is null, so unset fields are absent from the JSON
        // rather than null.
        JSONObject json = new JSONObject();
        json.put("naam", naam);
        json.put("term", term);
        json.put("extraFilter", extraFilter);
        json.put("facetQuery", facetQuery);
        json.put("facet", facet);
        json.put("sortField", sortField);
        json.put("sortOrder", sortOrder);
        json.put("searchFields", searchFields);
        json.put("authQuery", authQuery);
        json.put("start", start);
        json.put("numResults", numResults);
        return json;
    }

    public int getStart() {
        return start;
    }

    public int getNumResults() {
        return numResults;
    }

    /**
     * @return the words of text, escaped and joined with AND
     */
    private static String allWords(String text) {
        String words = "";
        // Runs of whitespace count as one separator, so "de  haag" gives "de AND haag"; special
        // characters are escaped, for example "a:b" becomes "a\:b".
        for (String word : text.trim().split("\\s+")) {
            words += (words.isEmpty() ? "" : " AND ") + ClientUtils.escapeQueryChars(word);
        }
        return words;
    }

    /**
     * The authorization query joins its parts with "or" and "and", which the standard query
     * parser reads as search words, not as operators. Outside the quoted values they are
     * written in upper case here.
     */
    private static String upperCaseOperators(String query) {
        // The limit -1 keeps trailing empty parts, so a quote at the very end is written back.
        // Even parts lie outside quotes. For or a:"x or y" the result is OR a:"x or y". \b leaves
        // "order" alone, and "Or" is not changed.
        String[] parts = query.split("\"", -1);
        String result = "";
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                result += "\"";
            }
            if (i % 2 == 0) {
                result += parts[i].replaceAll("\\bor\\b", "OR").replaceAll("\\band\\b", "AND");
            } else {
                result += parts[i];
            }
        }
        return result;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
