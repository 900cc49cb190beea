/*
 * Serves an admin page where a logged-in user configures their own province: which optional
 * document variables and label texts apply, and which extra fields and labels the province
 * defines. Before binding, createLists loads the catalogue of optional and label variables, the
 * province's saved choices, its additional variables and labels as JSON strings, and its regions,
 * so every handler and the JSP start from stored data. The save handler replaces the province's
 * optional and label ProvincieVariable rows with the posted selections. saveVariable and saveLabel
 * read a JSON description from variableJSON, refuse records of another province, and answer with
 * the stored entity as JSON, while removeVariable deletes a field together with the plan values
 * that use it. Each writing handler reloads the user through the EntityManager and commits the
 * Stripersist transaction itself.
 */
package nl.b3p.pzh.rwbp.stripes;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.servlet.http.HttpServletResponse;

import net.sourceforge.stripes.action.Before;
import net.sourceforge.stripes.action.DefaultHandler;
import net.sourceforge.stripes.action.ErrorResolution;
import net.sourceforge.stripes.action.ForwardResolution;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.SimpleMessage;
import net.sourceforge.stripes.action.StreamingResolution;
import net.sourceforge.stripes.action.StrictBinding;
import net.sourceforge.stripes.controller.LifecycleStage;
import net.sourceforge.stripes.tag.BeanFirstPopulationStrategy;
import net.sourceforge.stripes.validation.OneToManyTypeConverter;
import net.sourceforge.stripes.validation.Validate;
import net.sourceforge.stripes.validation.ValidateNestedProperties;

import nl.b3p.commons.stripes.CustomPopulationStrategy;
import nl.b3p.pzh.rwbp.entity.BouwplanAdditionalVariable;
import nl.b3p.pzh.rwbp.entity.ConfigurableVariable;
import nl.b3p.pzh.rwbp.entity.Gebruiker;
import nl.b3p.pzh.rwbp.entity.Periode;
import nl.b3p.pzh.rwbp.entity.Provincie;
import nl.b3p.pzh.rwbp.entity.ProvincieAdditionalVariable;
import nl.b3p.pzh.rwbp.entity.ProvincieAdditionalVariableValue;
import nl.b3p.pzh.rwbp.entity.ProvincieVariable;
import nl.b3p.pzh.rwbp.entity.Regio;
import nl.b3p.pzh.rwbp.entity.VariableType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.stripesstuff.stripersist.Stripersist;

@StrictBinding
@CustomPopulationStrategy(BeanFirstPopulationStrategy.class)
public class AdminFieldsActionBean extends ViewerActionBean {

    private static final Log log = LogFactory.getLog(AdminFieldsActionBean.class);

    /**
     * Catalogue of ConfigurableVariables of type OPTIONAL, shared by all provinces; filled by
     * createLists.
     */
    private List<ConfigurableVariable> optionalVars = new ArrayList();

    /**
     * Catalogue of ConfigurableVariables of type LABEL, filled by createLists.
     */
    private List<ConfigurableVariable> optionalLabelVars = new ArrayList();

    /**
     * Used by save to hold the province's existing optional and label rows that it deletes.
     */
    private List<ProvincieVariable> optionalProvincieVars = new ArrayList();

    /**
     * The province's additional variables that are not labels, ordered by id; also serialised into
     * variables.
     */
    private List<ProvincieAdditionalVariable> additionalVars = new ArrayList();

    /**
     * The province's additional variables flagged as label, ordered by id; also serialised into
     * labels.
     */
    private List<ProvincieAdditionalVariable> additionalLabels = new ArrayList();

    /**
     * Target of both view and save, so a save ends on the same page.
     */
    private final String JSP = "/WEB-INF/jsp/admin/fields.jsp";

    /**
     * The converter splits one request value into a list of integers.
     */
    @Validate(converter = OneToManyTypeConverter.class)
    private List<Integer> additionalVarsIndices = new ArrayList();
    
    /**
     * Ids of the optional ConfigurableVariables the province has selected; createLists sets it
     * from the database before binding, so on a save request the posted ids replace the stored
     * ones.
     */
    @Validate
    private Integer[] savedOptVars = new Integer[0];
    
    @Validate
    private Integer[] savedOptNumVars = new Integer[0];
    
    private List<Periode> periodes;
    
    /**
     * The nested value and id must be listed here, or strict binding would ignore them.
     */
    @ValidateNestedProperties({
      @Validate(field="value")
      ,@Validate(field="id")
      
    })
    private Map<String,ProvincieVariable> optionalPeriodes = new HashMap();
    
    /**
     * Keys are ConfigurableVariable ids as strings, values are label texts; createLists fills it
     * before binding, so entries not posted keep their stored text and save writes them back
     * unchanged.
     */
    @Validate
    private Map<String,String> labelMap = new HashMap();
    
    /**
     * JSON sent to saveVariable and saveLabel; name, type and location are required, id marks an
     * existing record, and values or regios carry region ids where -1 stands for municipalities.
     */
    @Validate
    private String variableJSON;
    
    /**
     * JSON array text of additionalVars for the page.
     */
    private String variables;
    
    /**
     * JSON array text of additionalLabels for the page.
     */
    private String labels;
    
    /**
     * JSON array text of the province's regions by name, preceded by an entry with id -1 labelled
     * Gemeentes.
     */
    private String regios;
    
    /**
     * The additional variable that removeVariable deletes, bound from the request.
     */
    @Validate
    private ProvincieAdditionalVariable variable;
    
    /**
     * The lists are already loaded by createLists, so this handler only forwards.
     */
    @DefaultHandler
    public Resolution view() {
        return new ForwardResolution(JSP);
    }
    
    
    /**
     * Answers JSON with success false until the commit has happened; any exception on the way is
     * logged and turned into success false with a message, never into an HTTP error.
     */
    public Resolution removeVariable() throws JSONException{

        JSONObject json = new JSONObject();
        json.put("success", false);
        try{
            EntityManager em = Stripersist.getEntityManager();

            // The principal is reloaded through the EntityManager so its province is a managed
            // entity that can be compared and used in queries.
            Gebruiker ingelogd = (Gebruiker)context.getRequest().getUserPrincipal();
            gebruiker = em.find(Gebruiker.class, ingelogd.getId());
            // A variable that belongs to another province is answered with success false before
            // anything is deleted.
            if(variable != null && !isOfProvincie(variable, gebruiker.getProvincie())) {
                json.put("message", "Variable niet verwijderd");
                return new StreamingResolution("application/json", new StringReader(json.toString()));
            }

            // Plan values that reference the variable are deleted first, so no
            // BouwplanAdditionalVariable is left pointing at the removed variable.
            List<BouwplanAdditionalVariable> bpvars = em.createQuery("from BouwplanAdditionalVariable where variable = :variable")
                    .setParameter("variable", variable).getResultList();

            for(BouwplanAdditionalVariable bpvar : bpvars) {
                em.remove(bpvar);
            }

            em.remove(variable);

            em.getTransaction().commit();
            json.put("success", true);
        }catch(Exception e){
            json.put("message", "Variable niet verwijderd");
            log.error("Fout bij verwijderen: ",e);
        }
        return new StreamingResolution("application/json", new StringReader(json.toString()));

    }
    
    /**
     * Saves a label by replacement rather than update: an existing label with the given id is
     * removed with all its values and a new one is built from the JSON, so the response carries a
     * new id.
     */
    public Resolution saveLabel() {
        EntityManager em = Stripersist.getEntityManager();

        Gebruiker ingelogd = (Gebruiker)context.getRequest().getUserPrincipal();
        gebruiker = em.find(Gebruiker.class, ingelogd.getId());
        
        Provincie p = gebruiker.getProvincie();
        try{
            JSONObject json = new JSONObject(variableJSON);
            ProvincieAdditionalVariable pav = null;
            //if id present, remove the old pav and its values
            boolean hasId = json.has("id");
            if(hasId){
                int id = json.getInt("id");
                pav = em.find(ProvincieAdditionalVariable.class, id);
                // An unknown id or a label of another province gives 403 before anything is
                // removed.
                if(pav == null || !isOfProvincie(pav, p)) {
                    return new ErrorResolution(HttpServletResponse.SC_FORBIDDEN);
                }
                List<ProvincieAdditionalVariableValue> oldValues = pav.getValues();
                for(ProvincieAdditionalVariableValue value : oldValues){
                    em.remove(value);
                }
                pav.setValues(new ArrayList());
                em.remove(pav);
            }

            //populate it from new json
            pav = new ProvincieAdditionalVariable();
            populatePAV(json, pav, p);

            //get json for dropdown fields
            JSONArray values = json.optJSONArray("values");

            // The set collects the union of regions over all values, so the label gets each region
            // once even when several values share it.
            Set<Regio> regiosSet = new HashSet();
            List<ProvincieAdditionalVariableValue> newValues = new ArrayList();
            // For example a value with regios [3, -1, 5] gets regions 3 and 5 and is marked as
            // used by municipalities.
            for(int i = 0; i < values.length();i++){
                JSONObject valueObject = values.getJSONObject(i);
                ProvincieAdditionalVariableValue pavv = new ProvincieAdditionalVariableValue();
                JSONArray regiosJSON = valueObject.getJSONArray("regios");
                List<Regio> regioListTemp = getRegio(regiosJSON);
                regiosSet.addAll(regioListTemp);
                pavv.setRegios(regioListTemp);
                String value = valueObject.getString("value");
                boolean isUseByMunicipalities = isUsedByMunicipalities(regiosJSON);

                pavv.setProvincieadditionalvariable(pav);
                pavv.setValue(value);
                pavv.setUsedByMunicipalities(isUseByMunicipalities);

                em.persist(pavv);
                newValues.add(pavv);
            }
            List<Regio> regioList = new ArrayList(regiosSet);
            pav.setRegios(regioList);
            pav.setValues(newValues);
            em.persist(pav);

            em.getTransaction().commit();

            return new StreamingResolution("application/json", new StringReader(pav.toJSON(null).toString()));
        }catch(JSONException e){
            log.error("Cannot save provincieadditionalfield: " + variableJSON, e);
            return new ErrorResolution(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
    
    /**
     * Unlike saveLabel, this updates a variable found by id in place, so its id and the ids of
     * kept values survive; without an id a new variable is created.
     */
    public Resolution saveVariable(){
        EntityManager em = Stripersist.getEntityManager();
        
        Gebruiker ingelogd = (Gebruiker)context.getRequest().getUserPrincipal();
        gebruiker = em.find(Gebruiker.class, ingelogd.getId());
        
        Provincie p = gebruiker.getProvincie();
        
        try{
            JSONObject json = new JSONObject(variableJSON);
            ProvincieAdditionalVariable pav = null;
            boolean hasId = json.has("id");
            if(hasId){
                int id = json.getInt("id");
                pav = em.find(ProvincieAdditionalVariable.class, id);
                if(pav == null || !isOfProvincie(pav, p)) {
                    return new ErrorResolution(HttpServletResponse.SC_FORBIDDEN);
                }
            }else{
                pav = new ProvincieAdditionalVariable();
            }
            
            populatePAV(json, pav, p);
            
            //get json for dropdown fields
            JSONArray values = json.optJSONArray("values");
            // A new variable becomes managed here, before values point to it; for one found by id
            // this persist has no effect.
            em.persist(pav);
            List<Regio> regioList = null;
            String type = json.getString("type");
            // The type is compared without case; dropdown values each carry their own regions,
            // while other types take their regions from the top-level regios array.
            if(type.equalsIgnoreCase("dropdown")){
                Set<Regio> regiosSet = new HashSet();
                
                List<ProvincieAdditionalVariableValue> newValues = new ArrayList();
                for(int i = 0; i < values.length();i++){
                    JSONObject valueObject = values.getJSONObject(i);
                    ProvincieAdditionalVariableValue pavv;
                
                    if(valueObject.has("id")){
                        pavv = em.find(ProvincieAdditionalVariableValue.class, valueObject.getInt("id"));
                        // A value that exists but is not among this variable's current values is
                        // refused with 403, so values cannot be moved from one variable to
                        // another.
                        if(pavv != null && (pav.getValues() == null || !pav.getValues().contains(pavv))) {
                            return new ErrorResolution(HttpServletResponse.SC_FORBIDDEN);
                        }
                    }else{
                        pavv = new ProvincieAdditionalVariableValue();
                    }
                    JSONArray regios = valueObject.getJSONArray("regios");
                    List<Regio> regioListTemp = getRegio(regios);
                    regiosSet.addAll(regioListTemp);
                    pavv.setRegios(regioListTemp);
                    String value = valueObject.getString("value");
                    boolean isUseByMunicipalities = isUsedByMunicipalities(regios);
                    pavv.setProvincieadditionalvariable(pav);
                    pavv.setValue(value);
                    pavv.setUsedByMunicipalities(isUseByMunicipalities);

                    em.persist(pavv);
                    newValues.add(pavv);
                }
                // Old values minus the posted ones: with old values A, B, C and posted A plus a
                // new D, newValues is A, D and valuesToRemove is B, C.
                List<ProvincieAdditionalVariableValue> valuesToRemove = pav.getValues();
                valuesToRemove.removeAll(newValues);
                
                //remove bouwplanadditionalvariables that use a removed value
                if(!valuesToRemove.isEmpty()){
                    // variableValue is compared against the ids as text, so each id is turned into
                    // a string.
                    List<String> ids = new ArrayList();
                    for(ProvincieAdditionalVariableValue valueToRemove : valuesToRemove){
                        ids.add(valueToRemove.getId() + "");
                    }
                    // The bulk delete runs before the values themselves are removed, so no plan
                    // row refers to a value that is gone.
                    em.createQuery("DELETE BouwplanAdditionalVariable WHERE variable = :var and variableValue in :list")
                            .setParameter("var", pav)
                            .setParameter("list", ids).executeUpdate();

                }

                // The list is replaced before removing the old values, so pav no longer holds
                // them.
                pav.setValues(newValues);
                for(ProvincieAdditionalVariableValue valueToRemove : valuesToRemove) {
                    em.remove(valueToRemove);
                }
                em.persist(pav);
                regioList = new ArrayList(regiosSet);
            }else{
                // For non-dropdown fields the municipalities marker applies to the variable itself
                // instead of to its values.
                JSONArray regios = json.getJSONArray("regios");
                regioList = getRegio(regios);
                boolean isUseByMunicipalities = isUsedByMunicipalities(regios);
                pav.setUsedByMunicipalities(isUseByMunicipalities);
            }
            // For a dropdown this is the union of the regions of all its values.
            pav.setRegios(regioList);
            em.persist(pav);

            em.getTransaction().commit();
            return new StreamingResolution("application/json", new StringReader(pav.toJSON(null).toString()));
        }catch(JSONException ex){
            log.error("Cannot save provincieadditionalfield: " + variableJSON, ex);
            return new ErrorResolution(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
    
    /**
     * False when the user has no province, so such a user can change no additional variable.
     */
    private boolean isOfProvincie(ProvincieAdditionalVariable pav, Provincie p) {
        return p != null && p.equals(pav.getProvincie());
    }

    /**
     * Missing name, type or location raises JSONException, which the callers turn into 500;
     * addupField defaults to true, provinceField is true only for the text ja, label defaults to
     * false and mainCategory to none.
     */
    private void populatePAV(JSONObject json, ProvincieAdditionalVariable pav, Provincie p) throws JSONException{
        String naam = json.getString("name");
        String type = json.getString("type");
        String location = json.getString("location");
        boolean additionField = json.optBoolean("addupField", true);
        boolean provinceField = json.optString("provinceField", "nee").equals("ja");
        boolean label = json.optBoolean("label", false);
        String mainCategory = json.optString("mainCategory", "none");
        
        pav.setAdditionField(additionField);
        pav.setLocation(location);
        pav.setType(type);
        // The province always comes from the logged-in user, never from the JSON.
        pav.setProvincie(p);
        pav.setAdditional_variable(naam);
        pav.setProvinceField(provinceField);
        pav.setLabel(label);
        pav.setMainCategory(mainCategory);

    }

    /**
     * Replaces rather than merges: all of the province's rows for OPTIONAL and LABEL catalogue
     * variables are deleted, then rebuilt from savedOptVars and labelMap.
     */
    public Resolution save() throws JSONException {
        EntityManager em = Stripersist.getEntityManager();

        Gebruiker ingelogd = (Gebruiker)context.getRequest().getUserPrincipal();
        gebruiker = em.find(Gebruiker.class, ingelogd.getId());
        
        Provincie p = gebruiker.getProvincie();

        List<ConfigurableVariable> varsToBeRemoved = em
                .createQuery("FROM ConfigurableVariable WHERE type = :optional or type = :label")
                .setParameter("optional", VariableType.OPTIONAL)
                .setParameter("label", VariableType.LABEL)
                .getResultList();
        // With no catalogue variables no ProvincieVariable can match, so the delete query is
        // skipped.
        if(!varsToBeRemoved.isEmpty()) {
            optionalProvincieVars = em
                .createQuery("FROM ProvincieVariable WHERE provincie = :provincie and variable in :vars")
                .setParameter("provincie", p)
                .setParameter("vars", varsToBeRemoved)
                .getResultList();

            Iterator it = optionalProvincieVars.iterator();
            while(it.hasNext()) {
                ProvincieVariable provVar = (ProvincieVariable)it.next();
                em.remove(provVar);            
            }        
        }
        
        // Each checked id becomes a row without a value.
        if(savedOptVars != null) {
            for(int i = 0; i < savedOptVars.length; i++) {
                Integer optVarId = savedOptVars[i];
                ConfigurableVariable var = em.find(ConfigurableVariable.class, optVarId);

                ProvincieVariable provVar = new ProvincieVariable();
                provVar.setProvincie(p);
                provVar.setVariable(var);
                em.persist(provVar);  
            }
        }      
        
        // Each label entry becomes a row carrying its text; a key that is not a number throws
        // NumberFormatException and ends the request before the commit.
        for(String key : labelMap.keySet()) {
            Integer id = Integer.parseInt(key);
            ConfigurableVariable var = em.find(ConfigurableVariable.class, id);
            String value = labelMap.get(key);
            ProvincieVariable provVar = new ProvincieVariable();
            provVar.setProvincie(p);
            provVar.setVariable(var);
            provVar.setValue(value);
            em.persist(provVar);  
        }  
        
        
        em.getTransaction().commit();

        SimpleMessage sm = new SimpleMessage("Opslaan gelukt");
        context.getMessages().add(sm);
        // Reloads the lists and savedOptVars from the committed state so the forwarded page shows
        // what was stored.
        createLists();

        return new ForwardResolution(JSP);
    }

    /**
     * Runs before binding on every request of this bean, so each handler and the JSP see the
     * logged-in user's province data; save calls it again after committing.
     */
    @Before(stages = {LifecycleStage.BindingAndValidation})
    private void createLists() throws JSONException{
         EntityManager em = Stripersist.getEntityManager();

        Gebruiker ingelogd = (Gebruiker)context.getRequest().getUserPrincipal();
        gebruiker = em.find(Gebruiker.class, ingelogd.getId());
        
        Provincie p = gebruiker.getProvincie();

        // optional document
        VariableType optional = VariableType.OPTIONAL;
        this.optionalVars = em
                .createQuery("FROM ConfigurableVariable WHERE type = :type", ConfigurableVariable.class)
                .setParameter("type", optional)
                .getResultList();
        // Only the ids are selected, giving the checked boxes for the optional catalogue.
        List<Integer> vars = em
                .createQuery("select variable.id FROM ProvincieVariable WHERE variable in :vars and provincie = :provincie")
                .setParameter("vars", optionalVars)
                .setParameter("provincie", p)
                .getResultList();
        
        this.savedOptVars = vars.toArray(new Integer[vars.size()]);
        
        // optional labels
        this.optionalLabelVars = em
                .createQuery("FROM ConfigurableVariable WHERE type = :type", ConfigurableVariable.class)
                .setParameter("type", VariableType.LABEL)
                .getResultList();
        
        List<ProvincieVariable> labelVars = em
                .createQuery("FROM ProvincieVariable WHERE variable in :vars and provincie = :provincie")
                .setParameter("vars", optionalLabelVars)
                .setParameter("provincie", p)
                .getResultList();
        // A fresh map drops any earlier content, keyed by the variable id as text to match the
        // form.
        labelMap = new HashMap();
        for(ProvincieVariable labelVar: labelVars){
            labelMap.put("" + labelVar.getVariable().getId(), labelVar.getValue());
        }
        
        this.additionalVars = em
                .createQuery("FROM ProvincieAdditionalVariable WHERE provincie = :provincie and label = false order by id")
                .setParameter("provincie", p)
                .getResultList();
        
        JSONArray variablesJSON = new JSONArray();
        for(ProvincieAdditionalVariable additionalVar : additionalVars){
            JSONObject var = additionalVar.toJSON(null);
            variablesJSON.put(var);
        }
        variables = variablesJSON.toString();
        
        this.additionalLabels = em
                .createQuery("FROM ProvincieAdditionalVariable WHERE provincie = :provincie and label = true order by id")
                .setParameter("provincie", p)
                .getResultList();
        
        JSONArray labelsJSON = new JSONArray();
        for(ProvincieAdditionalVariable label : additionalLabels){
            JSONObject var = label.toJSON(null);
            labelsJSON.put(var);
        }
        labels = labelsJSON.toString();
        
        
        List<Regio> regioList = em.createQuery("select r from Regio r join r.provincie p where p = :provincie order by r.naam")
                .setParameter("provincie", p).getResultList();
        JSONArray regioArray = new JSONArray();
        // The -1 entry lets the page offer municipalities next to real regions;
        // isUsedByMunicipalities and getRegio read that same -1.
        JSONObject rest = new JSONObject();
        rest.put("id", -1);
        rest.put("label", "Gemeentes");
        regioArray.put(rest);
        for(Regio regio : regioList){
            regioArray.put(regio.toJSON());
        }
        regios = regioArray.toString();
    }
    
    /**
     * Returns true at the first -1; an empty array gives false, and [4, -1] gives true.
     */
    private boolean isUsedByMunicipalities(JSONArray regios) throws JSONException{
        for(int j = 0; j < regios.length(); j++){
            int regioId = regios.getInt(j);                    
            if(regioId == -1){
                return true; 
            }
        }
        return false;
    }
    
    /**
     * Looks up each region id in order and leaves out the -1 marker, so [-1] gives an empty list.
     */
    private List<Regio> getRegio(JSONArray regios) throws JSONException{
        EntityManager em = Stripersist.getEntityManager();
        
        List<Regio> regioList = new ArrayList();
        for(int j = 0; j < regios.length(); j++){
            int regioId = regios.getInt(j);
            if(regioId != -1){
                Regio r = em.find(Regio.class, regioId);
                regioList.add(r);
            }
        }
        return regioList;
    }

    public List<ConfigurableVariable> getOptionalVars() {
        return optionalVars;
    }

    public void setOptionalVars(List<ConfigurableVariable> optionalVars) {
        this.optionalVars = optionalVars;
    }

    public List<ProvincieAdditionalVariable> getAdditionalVars() {
        return additionalVars;
    }

    public void setAdditionalVars(List<ProvincieAdditionalVariable> additionalVars) {
        this.additionalVars = additionalVars;
    }
    public Integer[] getSavedOptVars() {
        return savedOptVars;
    }

    public void setSavedOptVars(Integer[] savedOptVars) {
        this.savedOptVars = savedOptVars;
    }

    public List<Integer> getAdditionalVarsIndices() {
        return additionalVarsIndices;
    }

    public void setAdditionalVarsIndices(List<Integer> additionalVarsIndices) {
        this.additionalVarsIndices = additionalVarsIndices;
    }

    public Integer[] getSavedOptNumVars() {
        return savedOptNumVars;
    }

    public void setSavedOptNumVars(Integer[] savedOptNumVars) {
        this.savedOptNumVars = savedOptNumVars;
    }

    public List<ProvincieVariable> getOptionalProvincieVars() {
        return optionalProvincieVars;
    }

    public void setOptionalProvincieVars(List<ProvincieVariable> optionalProvincieVars) {
        this.optionalProvincieVars = optionalProvincieVars;
    }

    public List<Periode> getPeriodes() {
        return periodes;
    }

    public void setPeriodes(List<Periode> periodes) {
        this.periodes = periodes;
    }

    public Map<String,ProvincieVariable> getOptionalPeriodes() {
        return optionalPeriodes;
    }

    public void setOptionalPeriodes(Map<String,ProvincieVariable> optionalPeriodes) {
        this.optionalPeriodes = optionalPeriodes;
    }

    /**
     * Raw JSON text; it is parsed only inside saveVariable and saveLabel.
     */
    public String getVariableJSON() {
        return variableJSON;
    }

    public void setVariableJSON(String variableJSON) {
        this.variableJSON = variableJSON;
    }

    /**
     * Rebuilt by createLists on every request, so a value set here is overwritten before the page
     * renders.
     */
    public String getVariables() {
        return variables;
    }

    public void setVariables(String variables) {
        this.variables = variables;
    }

    public String getRegios() {
        return regios;
    }

    public void setRegios(String regios) {
        this.regios = regios;
    }

    /**
     * Holds whatever was bound for removeVariable; the other handlers read their target from
     * variableJSON instead.
     */
    public ProvincieAdditionalVariable getVariable() {
        return variable;
    }

    public void setVariable(ProvincieAdditionalVariable variable) {
        this.variable = variable;
    }

    public Map<String,String> getLabelMap() {
        return labelMap;
    }

    public void setLabelMap(Map<String,String> labelMap) {
        this.labelMap = labelMap;
    }

    public List<ConfigurableVariable> getOptionalLabelVars() {
        return optionalLabelVars;
    }

    public void setOptionalLabelVars(List<ConfigurableVariable> optionalLabelVars) {
        this.optionalLabelVars = optionalLabelVars;
    }

    /**
     * Rebuilt by createLists on every request like variables.
     */
    public String getLabels() {
        return labels;
    }

    public void setLabels(String labels) {
        this.labels = labels;
    }

    
}
