package com.obdelio.xmledit;
