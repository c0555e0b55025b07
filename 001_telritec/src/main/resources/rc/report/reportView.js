// N4 Energy Manager report view: the print page of a report (title, render time, page orientation) around the report's widget layout.
define(['./report', '../js/ev'], function (Report, ev) {
  'use strict';

  return ev.widget(function (el, w) {
    var data = ev.config(w), landscape = /^l/i.test(String(data.orientation || ev.prop(w, 'orientation', 'P')));
    var name = ev.prop(w, 'displayName', data.title || decodeURIComponent(String(w.ord).split(/[\/:]/).pop() || 'Report'));
    ev.h('style', null, document.head, '@page{size:A4 ' + (landscape ? 'landscape' : 'portrait') + ';margin:12mm}');
    var head = ev.h('header', null, el);
    ev.h('h1', { style: 'font-size:20px;margin:0 0 4px' }, head, name);
    ev.sub(head, 'Rendered ' + ev.fmtDateTime(Date.now()));
    return Report.layout(ev.h('main', null, el), w);
  });
});
