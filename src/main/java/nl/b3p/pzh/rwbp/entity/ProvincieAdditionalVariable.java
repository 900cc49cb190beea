/*
 * JPA entity for an extra variable that belongs to one Provincie, carries a few flags and a main
 * category, and links to regios and to its list of allowed values. toJSON builds the JSON for it:
 * the variable's own fields, its regio ids with -1 added when it is used by municipalities, and
 * its values, each with its own regio ids. When a gemeente is passed, appliesTo filters the
 * values: a gemeente in a regio keeps only values linked to that regio, a gemeente without a regio
 * keeps only values flagged usedByMunicipalities. Without a gemeente every value is listed.
 */
package nl.b3p.pzh.rwbp.entity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Entity
public class ProvincieAdditionalVariable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    /**
     * Link to the owning province, stored in the provincieid column.
     */
    @ManyToOne
    @JoinColumn(name = "provincieid")
    private Provincie provincie;

    private String additional_variable;
    private String type;
    private String location;

    @Column(name = "maincategory")
    private String mainCategory;

    /**
     * Sent in JSON under the key addupField, not under its own name.
     */
    private boolean additionField;
    /**
     * Sent in JSON as the string ja or nee rather than as a boolean.
     */
    private boolean provinceField;
    private boolean label;
    /**
     * When true, the JSON regio list of the variable gets an extra -1 entry.
     */
    private boolean usedByMunicipalities;

    /**
     * Regios the variable applies to, through the join table provincieadditionalvariable_regio; it
     * starts as an empty list, so a new instance can be filled without a null check.
     */
    @ManyToMany
    @JoinTable(name = "provincieadditionalvariable_regio",
            joinColumns = @JoinColumn(name = "provincieadditionalvariableid"),
            inverseJoinColumns = @JoinColumn(name = "regioid"))
    private List<Regio> regios = new ArrayList<>();

    /**
     * Inverse side: mappedBy names the provincieadditionalvariable field of
     * ProvincieAdditionalVariableValue, so a value is linked in the database by setting that field
     * on it; adding it to this list alone stores nothing.
     */
    @OneToMany(mappedBy = "provincieadditionalvariable")
    private List<ProvincieAdditionalVariableValue> values = new ArrayList<>();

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

    public String getAdditional_variable() {
        return additional_variable;
    }

    public void setAdditional_variable(String additional_variable) {
        this.additional_variable = additional_variable;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getMainCategory() {
        return mainCategory;
    }

    public void setMainCategory(String mainCategory) {
        this.mainCategory = mainCategory;
    }

    public List<Regio> getRegios() {
        return regios;
    }

    public void setRegios(List<Regio> regios) {
        this.regios = regios;
    }

    public List<ProvincieAdditionalVariableValue> getValues() {
        return values;
    }

    public void setValues(List<ProvincieAdditionalVariableValue> values) {
        this.values = values;
    }

    public boolean isAdditionField() {
        return additionField;
    }

    public void setAdditionField(boolean additionField) {
        this.additionField = additionField;
    }

    public boolean isProvinceField() {
        return provinceField;
    }

    public void setProvinceField(boolean provinceField) {
        this.provinceField = provinceField;
    }

    public boolean isLabel() {
        return label;
    }

    public void setLabel(boolean label) {
        this.label = label;
    }

    public boolean isUsedByMunicipalities() {
        return usedByMunicipalities;
    }

    public void setUsedByMunicipalities(boolean usedByMunicipalities) {
        this.usedByMunicipalities = usedByMunicipalities;
    }

    /**
     * With a gemeente, only the values that apply to it are listed: those of its regio, or, for a
     * gemeente without regio, those meant for municipalities.
     */
    public JSONObject toJSON(Gemeente gemeente) throws JSONException {
        // Keys are fixed names the consumer of this JSON reads; id comes from the database, so it
        // is null on an unsaved instance.
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", additional_variable);
        json.put("type", type);
        json.put("location", location);
        json.put("addupField", additionField);
        json.put("provinceField", provinceField ? "ja" : "nee");
        json.put("label", label);
        json.put("mainCategory", mainCategory);
        // Example: linked regios with ids 4 and 7 and usedByMunicipalities true give [4,7,-1].
        json.put("regios", regioIds(regios, usedByMunicipalities));
        JSONArray valuesJSON = new JSONArray();
        // setValues accepts any list, including null; then the loop is skipped and values is an
        // empty array.
        if (values != null) {
            for (ProvincieAdditionalVariableValue value : values) {
                // Filtering only happens when a gemeente is given; with null every value is
                // included.
                if (gemeente != null && !appliesTo(value, gemeente)) {
                    continue;
                }
                JSONObject valueJSON = new JSONObject();
                valueJSON.put("id", value.getId());
                valueJSON.put("value", value.getValue());
                // Each value gets its own regio ids, built the same way as the variable's, so -1
                // marks a value meant for municipalities outside any regio.
                valueJSON.put("regios", regioIds(value.getRegios(), value.isUsedByMunicipalities()));
                valuesJSON.put(valueJSON);
            }
        }
        // The values key is always present, as an empty array when nothing is left after
        // filtering.
        json.put("values", valuesJSON);
        return json;
    }

    /**
     * A gemeente without a regio only gets values flagged usedByMunicipalities; otherwise the
     * value's regio list must contain the gemeente's regio. contains uses equals, which Regio does
     * not override, so it matches only when both sides hold the same Regio instance.
     */
    private static boolean appliesTo(ProvincieAdditionalVariableValue value, Gemeente gemeente) {
        if (gemeente.getRegio() == null) {
            return value.isUsedByMunicipalities();
        }
        // A null regio list on the value counts as no match.
        return value.getRegios() != null && value.getRegios().contains(gemeente.getRegio());
    }

    // -1 stands for the municipalities outside any regio
    private static JSONArray regioIds(List<Regio> regios, boolean usedByMunicipalities) {
        // Regio ids come first, in list order, then -1 once if the flag is set; a null or empty
        // list gives [] or [-1].
        JSONArray ids = new JSONArray();
        if (regios != null) {
            for (Regio regio : regios) {
                ids.put(regio.getId());
            }
        }
        if (usedByMunicipalities) {
            ids.put(-1);
        }
        return ids;
    }
}
