"""Writes public.xml and ids.xml: R.java's id for every resource that the res folder defines."""
import os
import re
import sys
import xml.etree.ElementTree as ET

r_java, res_dir, out_dir = sys.argv[1:4]
ids = {}
kind = None
for line in open(r_java, encoding="utf-8"):
	m = re.search(r"public static final class (\w+)", line)
	if m:
		kind = m.group(1)
		continue
	m = re.search(r"public static final int (\w+) = (\d+);", line)
	if m and kind != "styleable":
		ids[(kind, m.group(1))] = int(m.group(2))

defined = set()
for folder in sorted(os.listdir(res_dir)):
	path = os.path.join(res_dir, folder)
	kind = folder.split("-")[0]
	for name in sorted(os.listdir(path)):
		file = os.path.join(path, name)
		if kind != "values":
			defined.add((kind, name.split(".")[0]))
		if not name.endswith(".xml"):
			continue
		root = ET.parse(file).getroot()
		if kind == "values":
			for item in root:
				tag = item.get("type") if item.tag == "item" else item.tag
				tag = {"string-array": "array", "integer-array": "array", "declare-styleable": None}.get(tag, tag)
				if tag and item.get("name"):
					defined.add((tag, item.get("name")))
				for attr in item.iter("attr"):
					defined.add(("attr", attr.get("name")))
		for element in root.iter():
			for value in element.attrib.values():
				if value.startswith("@+id/"):
					defined.add(("id", value[5:]))

with open(os.path.join(out_dir, "public.xml"), "w", encoding="utf-8") as public, \
		open(os.path.join(out_dir, "ids.xml"), "w", encoding="utf-8") as items:
	public.write("<resources>\n")
	items.write("<resources>\n")
	for (kind, name) in sorted(defined):
		key = (kind, name.replace(".", "_"))
		if key in ids:
			public.write('\t<public type="%s" name="%s" id="0x%08x" />\n' % (kind, name, ids[key]))
			if kind == "id":
				items.write('\t<item type="id" name="%s" />\n' % name)
	public.write("</resources>\n")
	items.write("</resources>\n")
