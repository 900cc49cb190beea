<%@page contentType="text/html" pageEncoding="UTF-8"%>
<%@taglib prefix="stripes" uri="http://stripes.sourceforge.net/stripes.tld"%>
<%@taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html>
<head><title>Velden beheren</title></head>
<body>
<h1>Velden van de provincie</h1>
<stripes:messages/>
<stripes:errors/>
<stripes:form beanclass="nl.b3p.pzh.rwbp.stripes.AdminFieldsActionBean">
    <h2>Optionele velden</h2>
    <c:forEach var="v" items="${actionBean.optionalVars}">
        <label><stripes:checkbox name="savedOptVars" value="${v.id}"/> <c:out value="${v.label}"/></label><br/>
    </c:forEach>
    <h2>Labels</h2>
    <c:forEach var="v" items="${actionBean.optionalLabelVars}">
        <label><c:out value="${v.label}"/> <stripes:text name="labelMap[${v.id}]"/></label><br/>
    </c:forEach>
    <stripes:submit name="save" value="Opslaan"/>
</stripes:form>
<script type="text/javascript">
    var variables = ${actionBean.variables};
    var labels = ${actionBean.labels};
    var regios = ${actionBean.regios};
</script>
</body>
</html>
