<%@page contentType="text/html" pageEncoding="UTF-8"%>
<%@taglib prefix="stripes" uri="http://stripes.sourceforge.net/stripes.tld"%>
<%@taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html>
<head><title>Bouwplan</title></head>
<body>
<h1>Bouwplan <c:out value="${actionBean.bouwplan.naam}"/></h1>
<stripes:messages/>
<stripes:errors/>
<stripes:form beanclass="nl.b3p.pzh.rwbp.stripes.EditActionBean" id="editForm">
    <stripes:hidden name="bouwplan.id"/>
    <stripes:hidden name="add"/>
    <table>
    <c:forEach var="f" items="naam,referentienummer,masterplan,bestemmingsplannaam,imronummer,ontwikkelaar_namelijk,plaatsnaam,jaar_eerste_oplevering,jaar_laatste_oplevering,totaalcapaciteit,restcapaciteit,gerealiseerdecapaciteit,totaalsloop,gerealiseerdesloop,resterendesloop,koop1,koop2,koop3,koop4,koopprijsonbekend,kooptotaal,huur1,huur2,huur3,huur4,huurprijsonbekend,huurtotaal,eensgezins,meergezins,woningtypeonbekend,onbekendonbekend,detailType,detailTypeSloop">
        <tr><td><stripes:label for="bouwplan.${f}">${f}</stripes:label></td><td><stripes:text name="bouwplan.${f}"/></td></tr>
    </c:forEach>
    <c:forEach var="f" items="knelpunten,opmerkingen,opmerkingenprive,opmerkingenprovincie">
        <tr><td>${f}</td><td><stripes:textarea name="bouwplan.${f}"/></td></tr>
    </c:forEach>
    <tr><td>plantype</td><td><stripes:select name="bouwplan.plantype"><stripes:option value="">-</stripes:option><stripes:options-collection collection="${actionBean.plantypes}" value="id" label="type"/></stripes:select></td></tr>
    <tr><td>statusproject</td><td><stripes:select name="bouwplan.statusproject"><stripes:option value="">-</stripes:option><stripes:options-collection collection="${actionBean.statusprojecten}" value="id" label="type"/></stripes:select></td></tr>
    <tr><td>statusplanologisch</td><td><stripes:select name="bouwplan.statusplanologisch"><stripes:option value="">-</stripes:option><stripes:options-collection collection="${actionBean.statusplanologisch}" value="id" label="type"/></stripes:select></td></tr>
    <tr><td>gebruikgegevens</td><td><stripes:select name="bouwplan.gebruikgegevens"><stripes:option value="">-</stripes:option><stripes:options-collection collection="${actionBean.gebruikgegevens}" value="id" label="naam"/></stripes:select></td></tr>
    <tr><td>ontwikkelaartype</td><td><stripes:select name="bouwplan.ontwikkelaartype"><stripes:option value="">-</stripes:option><stripes:options-collection collection="${actionBean.ontwikkelaartypes}" value="id" label="type"/></stripes:select></td></tr>
    <tr><td>woonmilieu</td><td><stripes:select name="bouwplan.woonmilieu"><stripes:option value="">-</stripes:option><stripes:options-collection collection="${actionBean.woonmilieus}" value="id" label="type"/></stripes:select></td></tr>
    <tr><td>woonmilieuabf14</td><td><stripes:select name="bouwplan.woonmilieuabf14"><stripes:option value="">-</stripes:option><stripes:options-collection collection="${actionBean.woonmilieus}" value="id" label="type"/></stripes:select></td></tr>
    </table>
    <stripes:hidden name="geometry" value="${actionBean.bouwplan.the_geom}"/>
    <stripes:hidden name="detailData"/>
    <stripes:hidden name="additionalVariables"/>
    <stripes:submit name="save" value="Opslaan"/>
    <c:if test="${not empty actionBean.bouwplan.id}"><stripes:submit name="deletePlan" value="Verwijderen"/></c:if>
</stripes:form>
<script type="text/javascript">
    var variables = ${empty actionBean.variables ? '[]' : actionBean.variables};
    var variableValues = ${empty actionBean.variableValues ? '{}' : actionBean.variableValues};
    var labelMap = ${empty actionBean.labelMapJSON ? '{}' : actionBean.labelMapJSON};
    var canEdit = ${actionBean.canEdit};
    var bbox = "<c:out value="${actionBean.bbox}"/>";
    var beginYear = ${actionBean.beginYear};
    // the stored values of the extra fields go back with the form
    document.getElementById("editForm").onsubmit = function() {
        var field = this.elements["additionalVariables"], values = {};
        for (var k in variableValues) {
            values[k] = {id: variableValues[k].variable, value: variableValues[k].value};
        }
        if (!field.value) {
            field.value = JSON.stringify(values);
        }
    };
</script>
</body>
</html>
