/*
 * JPA entity for one allowed value of a ProvincieAdditionalVariable: the text value, a flag for
 * municipalities outside any regio and the regios it is linked to through
 * provincieadditionalvariablevalue_regio. ProvincieAdditionalVariable.toJSON reads these to decide
 * which values a gemeente gets and to list their regio ids.
 */
package nl.b3p.pzh.rwbp.entity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;

@Entity
public class ProvincieAdditionalVariableValue {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    /**
     * Owning side of the parent's values list; setting this field, not only adding to that list,
     * is what fills the provincieadditionalvariableid column.
     */
    @ManyToOne
    @JoinColumn(name = "provincieadditionalvariableid")
    private ProvincieAdditionalVariable provincieadditionalvariable;

    private String value;
    /**
     * When true, gemeenten without a regio get this value and its JSON regio ids end with -1.
     */
    private boolean usedByMunicipalities;

    @ManyToMany
    @JoinTable(name = "provincieadditionalvariablevalue_regio",
            joinColumns = @JoinColumn(name = "provincieadditionalvariablevalueid"),
            inverseJoinColumns = @JoinColumn(name = "regioid"))
    private List<Regio> regios = new ArrayList<>();

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public ProvincieAdditionalVariable getProvincieadditionalvariable() {
        return provincieadditionalvariable;
    }

    public void setProvincieadditionalvariable(ProvincieAdditionalVariable provincieadditionalvariable) {
        this.provincieadditionalvariable = provincieadditionalvariable;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public List<Regio> getRegios() {
        return regios;
    }

    public void setRegios(List<Regio> regios) {
        this.regios = regios;
    }

    public boolean isUsedByMunicipalities() {
        return usedByMunicipalities;
    }

    public void setUsedByMunicipalities(boolean usedByMunicipalities) {
        this.usedByMunicipalities = usedByMunicipalities;
    }
}
