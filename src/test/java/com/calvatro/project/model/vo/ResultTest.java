/*
 * Checks the JSON that ProjectObjectMapper writes for each result wrapper, and how CodeEnum
 * messages resolve through the locale and through parameters. Results with data carry a data
 * field, paged ones add total and totalPages, and Bi variants add extraData. reset runs after each
 * test to restore the default locale and to clear parameters on the shared IMPORT_ROW constant.
 */
package com.calvatro.project.model.vo;

import com.calvatro.db.query.PageVO;
import com.calvatro.project.component.json.ProjectObjectMapper;
import com.calvatro.project.message.CodeEnum;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.After;
import org.junit.Test;
import org.springframework.context.i18n.LocaleContextHolder;

import java.util.Arrays;
import java.util.Locale;

import static org.junit.Assert.assertEquals;

public class ResultTest {

    private final ObjectMapper json = new ProjectObjectMapper();

    @After
    public void reset() {
        LocaleContextHolder.resetLocaleContext();
        // Enum constants are shared across tests, so parameters set on IMPORT_ROW by withParams
        // are cleared here for later tests.
        CodeEnum.IMPORT_ROW.withParams((Object[]) null);
    }

    private void assertJson(String expected, Object result) throws Exception {
        // Comparing parsed trees ignores key order; single quotes in the expected text are swapped
        // for double quotes before parsing.
        assertEquals(json.readTree(expected.replace('\'', '"')), json.readTree(json.writeValueAsString(result)));
    }

    @Test
    public void resultsAsJson() throws Exception {
        assertJson("{'code':'0','message':'Success','data':{'k':1},'success':true}", ObjectResult.okForMap("k", 1));
        assertJson("{'code':'500','message':'System error','data':[1],'success':false}", new ListResult<>(CodeEnum.ERROR, Arrays.asList(1)));
        assertJson("{'code':'0','message':'Success','data':[1,2],'total':12,'totalPages':6,'extraData':'x','success':true}",
                BiPageResult.ok(new PageVO<>(12, 6, Arrays.asList(1, 2)), "x"));
        assertJson("{'code':'500','message':'System error','data':3,'extraData':4,'success':false}", BiObjectResult.error(3, 4));
        // A null extraData is written as an explicit null, while a plain Result without data
        // leaves the data key out entirely.
        assertJson("{'code':'0','message':'Success','data':[],'extraData':null,'success':true}", BiListResult.ok(Arrays.asList(), null));
        assertJson("{'code':'500','message':'oops','success':false}", Result.error("oops"));
        LocaleContextHolder.setLocale(Locale.FRENCH);
        // The same OK code gives a French message once the locale context is French.
        assertJson("{'code':'0','message':'Succès','success':true}", new Result(CodeEnum.OK));
    }

    @Test
    public void codeMessagesWithParams() {
        assertEquals("Name is required", new Result(CodeEnum.NOT_NULL, "Name").getMessage());
        assertEquals("Import error at row 3", CodeEnum.IMPORT_ROW.withParams(3).getI18n());
        // The code is serialized as a numeric string.
        assertEquals("531", new Result(CodeEnum.IMPORT_ROW).getCode());
        // Without parameters the message keeps its {0} placeholder unfilled.
        assertEquals("Import error at row {0}", new Result(CodeEnum.IMPORT_ROW).getMessage());
    }
}
