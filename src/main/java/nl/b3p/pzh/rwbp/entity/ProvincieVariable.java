/*
 * JPA entity storing one province's value for a ConfigurableVariable: each row points to a
 * Provincie through provincieid and to the variable through variableid, and holds the value as
 * text.
 */
package nl.b3p.pzh.rwbp.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity
public class ProvincieVariable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    @ManyToOne
    @JoinColumn(name = "provincieid")
    private Provincie provincie;

    /**
     * Many rows can point to the same variable, one for each province that sets it.
     */
    @ManyToOne
    @JoinColumn(name = "variableid")
    private ConfigurableVariable variable;

    /**
     * Stored as plain text; any conversion to another type is left to the code that reads it.
     */
    private String value;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Provincie getProvincie() {
        return provincie;
    }

    public void setProvincie(Provincie provincie) {
        this.provincie = provincie;
    }

    public ConfigurableVariable getVariable() {
        return variable;
    }

    public void setVariable(ConfigurableVariable variable) {
        this.variable = variable;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
