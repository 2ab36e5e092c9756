<%@ page contentType="text/html; charset=UTF-8" import="libmap.*, org.apache.commons.fileupload.servlet.ServletFileUpload" %><%
	String msg = "";
	if (request.getParameter("userName") != null) {
		String userId = userconfig.passCheck(request.getParameter("userName"), request.getParameter("passWord"));
		if (userId.equals("")) {
			msg = "Wrong user name or password.";
		} else {
			session.setAttribute("userId", userId);
		}
	}
	String location = request.getParameter("location");
	if (location == null) {
		location = "map";
	}
%><html>
<head><title>Maps: staff</title></head>
<body>
<% if (session.getAttribute("userId") == null) { %>
<p><%= msg %></p>
<form method="post" action="index.jsp">
User name <input type="text" name="userName">
Password <input type="password" name="passWord">
<input type="submit" value="Log in">
</form>
<% } else { %>
<p><a href="index.jsp?location=map">Maps</a> | <a href="index.jsp?location=usr">Users</a> | <a href="index.jsp?location=sys">Settings</a></p>
<% if (location.equals("map")) {
	mapconfig maps = new mapconfig();
	if (request.getParameter("rmId") != null) {
		maps.removeMap(request.getParameter("rmId"));
	}
	if (ServletFileUpload.isMultipartContent(request)) {
		msg = maps.doPost(request, response);
	}
%>
<p><%= msg %></p>
<% if (request.getParameter("editId") != null) { %>
<form method="post" enctype="multipart/form-data" action="index.jsp?location=map">
<input type="hidden" name="action" value="edit">
<table><%= maps.getEditMap(request.getParameter("editId")) %></table>
<input type="submit" value="Save">
</form>
<% } %>
<table>
<tr><th>Name</th><th>Location</th><th>Image</th><th>LC codes</th><th>Address</th></tr>
<%= maps.locList(request) %>
</table>
<form method="post" enctype="multipart/form-data" action="index.jsp?location=map">
<input type="hidden" name="action" value="add">
Name <input type="text" name="mapName">
Location <%= maps.locSelect(0) %>
LC codes <input type="text" name="lcCodes">
Address <input type="text" name="address">
Image (.gif) <input type="file" name="imgFile">
<input type="submit" value="Add map">
</form>
<% } } %>
</body>
</html>
