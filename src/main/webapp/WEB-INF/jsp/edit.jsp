<%@page contentType="text/html" pageEncoding="UTF-8"%>
<%@taglib prefix="stripes" uri="http://stripes.sourceforge.net/stripes.tld"%>
<%@taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions"%>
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
        <c:set var="labelKey" value="${fn:toUpperCase(fn:substring(f, 0, 1))}${fn:substring(f, 1, -1)}"/>
        <tr><td><stripes:label for="bouwplan.${f}"><c:out value="${empty actionBean.labelMap[labelKey] ? f : actionBean.labelMap[labelKey]}"/></stripes:label></td><td><stripes:text name="bouwplan.${f}"/></td></tr>
    </c:forEach>
    <c:forEach var="f" items="knelpunten,opmerkingen,opmerkingenprive,opmerkingenprovincie">
        <c:if test="${f != 'knelpunten' || actionBean.bpOptionalVariables['knelpunten']}">
        <tr><td>${f}</td><td><stripes:textarea name="bouwplan.${f}"/></td></tr>
        </c:if>
    </c:forEach>
    <tr><td>plantype</td><td><stripes:select name="bouwplan.plantype"><stripes:option value="">-</stripes:option><stripes:options-collection collection="${actionBean.plantypes}" value="id" label="type"/></stripes:select></td></tr>
    <tr><td>statusproject</td><td><stripes:select name="bouwplan.statusproject"><stripes:option value="">-</stripes:option><stripes:options-collection collection="${actionBean.statusprojecten}" value="id" label="type"/></stripes:select></td></tr>
    <tr><td>statusplanologisch</td><td><stripes:select name="bouwplan.statusplanologisch"><stripes:option value="">-</stripes:option><stripes:options-collection collection="${actionBean.statusplanologisch}" value="id" label="type"/></stripes:select></td></tr>
    <tr><td>gebruikgegevens</td><td><stripes:select name="bouwplan.gebruikgegevens"><stripes:option value="">-</stripes:option><stripes:options-collection collection="${actionBean.gebruikgegevens}" value="id" label="naam"/></stripes:select></td></tr>
    <c:if test="${actionBean.bpOptionalVariables['ontwikkelaartype']}">
    <tr><td>ontwikkelaartype</td><td><stripes:select name="bouwplan.ontwikkelaartype"><stripes:option value="">-</stripes:option><stripes:options-collection collection="${actionBean.ontwikkelaartypes}" value="id" label="type"/></stripes:select></td></tr>
    </c:if>
    <c:if test="${actionBean.bpOptionalVariables['woonmilieu']}">
    <tr><td>woonmilieu</td><td><stripes:select name="bouwplan.woonmilieu"><stripes:option value="">-</stripes:option><stripes:options-collection collection="${actionBean.woonmilieus}" value="id" label="type"/></stripes:select></td></tr>
    </c:if>
    <tr><td>woonmilieuabf14</td><td><stripes:select name="bouwplan.woonmilieuabf14"><stripes:option value="">-</stripes:option><stripes:options-collection collection="${actionBean.woonmilieus}" value="id" label="type"/></stripes:select></td></tr>
    </table>
    <table id="variablesTable"></table>
    <stripes:hidden name="geometry" value="${actionBean.bouwplan.the_geom}"/>
    <stripes:hidden name="detailData"/>
    <stripes:hidden name="additionalVariables"/>
    <c:if test="${actionBean.canEdit}">
    <stripes:submit name="save" value="Opslaan"/>
    <c:if test="${not empty actionBean.bouwplan.id}"><stripes:submit name="deletePlan" value="Verwijderen"/></c:if>
    </c:if>
</stripes:form>
<script type="text/javascript">
    var variables = ${empty actionBean.variables ? '[]' : actionBean.variables};
    var variableValues = ${empty actionBean.variableValues ? '{}' : actionBean.variableValues};
    var labelMap = ${empty actionBean.labelMapJSON ? '{}' : actionBean.labelMapJSON};
    var canEdit = ${actionBean.canEdit};
    var bbox = "<c:out value="${actionBean.bbox}"/>";
    var beginYear = ${actionBean.beginYear};
    // the extra fields of the province: a select of its values for a dropdown, else a text input
    var fields = {};
    for (var i = 0; i < variables.length; i++) {
        var v = variables[i], row = document.getElementById("variablesTable").insertRow(-1), field;
        if (v.type == "dropdown") {
            field = document.createElement("select");
            field.add(new Option("-", ""));
            for (var j = 0; j < v.values.length; j++) {
                field.add(new Option(v.values[j].value, v.values[j].id));
            }
        } else {
            field = document.createElement("input");
        }
        if (variableValues[v.id]) {
            field.value = variableValues[v.id].value;
        }
        row.insertCell(-1).appendChild(document.createTextNode(v.name));
        row.insertCell(-1).appendChild(field);
        fields[v.id] = field;
    }
    // what is in the extra fields goes with the form
    document.getElementById("editForm").onsubmit = function() {
        var values = {};
        for (var id in fields) {
            if (fields[id].value) {
                values[id] = {id: parseInt(id), value: fields[id].value};
            }
        }
        this.elements["additionalVariables"].value = JSON.stringify(values);
    };
</script>
</body>
</html>
