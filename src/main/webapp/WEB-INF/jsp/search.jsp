<%@page contentType="text/html" pageEncoding="UTF-8"%>
<%@taglib prefix="stripes" uri="http://stripes.sourceforge.net/stripes.tld"%>
<%@taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html>
<head><title>Bouwplannen zoeken</title></head>
<body>
<h1>Bouwplannen zoeken</h1>
<stripes:messages/>
<stripes:errors/>
<c:if test="${not empty actionBean.gebruiker}"><p id="gebruiker">Ingelogd als <c:out value="${actionBean.gebruiker.naam}"/></p></c:if>
<stripes:form beanclass="nl.b3p.pzh.rwbp.stripes.SolrActionBean" method="get">
    <stripes:text name="term"/>
    <stripes:hidden name="facet" value="${actionBean.facets}"/>
    <stripes:submit name="search" value="Zoeken"/>
</stripes:form>
<h2>Provincie</h2>
<p id="provincie"><c:out value="${actionBean.provincie}"/></p>
<h2>Regio's</h2>
<ul id="regios">
<c:forEach var="r" items="${actionBean.regios}"><li><c:out value="${r.naam}"/></li></c:forEach>
</ul>
<h2>Gemeenten</h2>
<ul id="gemeentes">
<c:forEach var="g" items="${actionBean.gemeentes}"><li><c:out value="${g.naam}"/></li></c:forEach>
</ul>
<p id="facets">Facetten: <c:out value="${actionBean.facets}"/></p>
<p id="initialExtent">Kaartuitsnede: <c:out value="${actionBean.initialExtent}"/></p>
</body>
</html>
