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
<% } else if (location.equals("usr")) {
	userconfig users = new userconfig();
	String pWord = request.getParameter("pWord");
	if (pWord != null) {
		if (!pWord.equals(request.getParameter("pWord2"))) {
			msg = "The passwords do not match.";
		} else if (request.getParameter("mapId") != null) {
			// The edit form shows no password; left blank, the password stays
			if (!pWord.equals("")) {
				users.updateUser(request.getParameter("mapId"), request.getParameter("uName"),
						request.getParameter("fName"), request.getParameter("lName"), pWord);
			}
		} else {
			users.addUser(request.getParameter("uName"), request.getParameter("fName"),
					request.getParameter("lName"), pWord);
		}
	}
%>
<p><%= msg %></p>
<% if (request.getParameter("editUid") != null) { %>
<form method="post" action="index.jsp?location=usr">
<table><%= users.getEditUser(request.getParameter("editUid")) %></table>
<input type="submit" value="Save">
</form>
<% } %>
<table>
<tr><th>Name</th><th>First name</th><th>Last name</th><th>User name</th></tr>
<%= users.userList(request, (String) session.getAttribute("userId")) %>
</table>
<form method="post" action="index.jsp?location=usr">
User name <input type="text" name="uName">
First name <input type="text" name="fName">
Last name <input type="text" name="lName">
Password <input type="password" name="pWord">
Again <input type="password" name="pWord2">
<input type="submit" value="Add user">
</form>
<% } else if (location.equals("sys")) {
	String[] names = {"dbServer", "dbPort", "dbSID", "dbUser", "dbUserPass", "imgDir", "googleMapsKey", "address"};
	if ("save".equals(request.getParameter("action"))) {
		for (String name : names) {
			sysconfig.setNodeValueByName(name, request.getParameter(name));
		}
	}
	if ("setup".equals(request.getParameter("action"))) {
		new mapconfig().createInitConfig(request.getParameter("dbServer"), request.getParameter("dbUser"),
				request.getParameter("dbUserPass"), request.getParameter("imgDir"),
				request.getParameter("dbPort"), request.getParameter("dbSID"));
	}
%>
<form method="post" action="index.jsp?location=sys">
<table>
<% for (String name : names) { %>
<tr><td><%= name %></td><td><input type="text" name="<%= name %>" value="<%= mapconfig.escapeHtml(sysconfig.getNodeValueByName(name)) %>"></td></tr>
<% } %>
</table>
<button type="submit" name="action" value="save">Save</button>
<button type="submit" name="action" value="setup">Initial setup</button>
</form>
<% } } %>
</body>
</html>
