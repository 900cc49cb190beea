/*
 * JPA entity for a project status: a generated id, a type name matched exactly by XMLParser, and
 * an integer volgorde, with plain accessors.
 */
package nl.b3p.pzh.rwbp.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

@Entity
public class Statusproject {

    /**
     * XMLParser falls back to the row with this id when a plan names no status or an unknown one;
     * without such a row the plan ends up with no status.
     */
    public static final Integer ONBEKEND_ID = 1;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    private String type;
    private Integer volgorde;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getVolgorde() {
        return volgorde;
    }

    public void setVolgorde(Integer volgorde) {
        this.volgorde = volgorde;
    }
}
