/*
 * JPA entity holding one value of a ProvincieAdditionalVariable for one Bouwplan, linked through
 * the bouwplanid and variableid columns. The value is stored as text in variablevalue, whatever
 * kind the variable is. toJSON gives a flat view that refers to the variable by id only.
 */
package nl.b3p.pzh.rwbp.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.json.JSONException;
import org.json.JSONObject;

@Entity
public class BouwplanAdditionalVariable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    @ManyToOne
    @JoinColumn(name = "bouwplanid")
    private Bouwplan bouwplan;

    @ManyToOne
    @JoinColumn(name = "variableid")
    private ProvincieAdditionalVariable variable;

    @Column(name = "variablevalue")
    private String variableValue;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Bouwplan getBouwplan() {
        return bouwplan;
    }

    public void setBouwplan(Bouwplan bouwplan) {
        this.bouwplan = bouwplan;
    }

    public ProvincieAdditionalVariable getVariable() {
        return variable;
    }

    public void setVariable(ProvincieAdditionalVariable variable) {
        this.variable = variable;
    }

    public String getVariableValue() {
        return variableValue;
    }

    public void setVariableValue(String variableValue) {
        this.variableValue = variableValue;
    }

    /**
     * Builds an object with the keys id, variable (the linked variable's id) and value, and leaves
     * out the bouwplan link. Because org.json's put drops a key whose value is null, an unsaved
     * id, a missing variable or a null value removes that key from the result.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("variable", variable != null ? variable.getId() : null);
        json.put("value", variableValue);
        return json;
    }
}
