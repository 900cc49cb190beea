<%@page contentType="text/html" pageEncoding="UTF-8"%>
<%@taglib prefix="stripes" uri="http://stripes.sourceforge.net/stripes.tld"%>
<!DOCTYPE html>
<html>
<head><title>Plannen importeren</title></head>
<body>
<h1>Plannen importeren</h1>
<stripes:messages/>
<stripes:errors/>
<stripes:form beanclass="nl.b3p.pzh.rwbp.stripes.ImportPlanActionBean" enctype="multipart/form-data">
    <p>Zip met een shapefile, of een XML-bestand:</p>
    <stripes:file name="upload"/>
    <stripes:submit name="importPlan" value="Importeren"/>
</stripes:form>
</body>
</html>
