<%@ page contentType="text/html; charset=UTF-8" import="libmap.mapEngine" %><%= new mapEngine().getMap(Integer.parseInt(request.getParameter("bibId"))) %>
